/*
 * Stores the running Application statically so any class can get a Context through getContext.
 */
package de.lantefen.anchorwatch;

import android.app.Application;
import android.content.Context;

public class App extends Application {

    private static App instance;
    private static DBHelper sInstance;

    public static Context getContext(){
        return instance;
    }
    public App() {
        instance = this;
    }
}
