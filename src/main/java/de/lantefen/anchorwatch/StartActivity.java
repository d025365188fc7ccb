/*
 * Acts as the entry screen and lets the user reach the map only after three steps in a fixed
 * order: location permission, then a data policy dialog until it has been accepted once, then a
 * disclaimer that appears on every start. Refusing the permission, declining, or cancelling any
 * dialog finishes the activity. Before the disclaimer is shown, the database is set up and every
 * row of the track table is deleted, so each launch begins with no stored track. Pressing OK on
 * the disclaimer opens MapsActivity and closes this screen.
 */
package de.lantefen.anchorwatch;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // The dialogs come only after the permission is granted, either right here or later in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        } else {
            checkDataPolicy();
        }
    }

    private void checkDataPolicy() {
        // Acceptance is stored, so on later starts the policy dialog is skipped and the disclaimer
        // appears at once.
        if (!Prefs.getBoolean(R.string.pref_ds_accepted,false)) {
            AlertDialog dlg = new AlertDialog.Builder(StartActivity.this).create();
            dlg.setTitle(getString(R.string.title_ds));
            dlg.setMessage(getString(R.string.txt_ds));
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txt_ds_accept), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Prefs.put(R.string.pref_ds_accepted,true);
                    showDisclaimer();
                }
            });
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Dismissing with back is treated like pressing cancel and closes the activity.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dlg.show();
        } else {
            showDisclaimer();
        }
    }

    private void showDisclaimer() {
        // Runs before deleteTracks, whose TableTrack queries its db as soon as it is constructed.
        DBHelper.getInstance(App.getContext()); // init db
        deleteTracks();
        AlertDialog dlg = new AlertDialog.Builder(StartActivity.this).create();
        dlg.setTitle(getString(R.string.title_disclaimer));
        dlg.setMessage(getString(R.string.txt_disclaimer));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // finish() after startActivity takes this screen off the back stack, so back from
                // the map does not return here.
                Intent intent = new Intent(App.getContext(), MapsActivity.class);
                startActivity(intent);
                finish();
            }
        });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dlg.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 matches the request made in onCreate; an empty result array counts as a
        // refusal.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                // permission has been granted, check the data policy
                checkDataPolicy();
            else
                // permission was denied, close the app
                finish();
        }
    }

    private void deleteTracks() {
        TableTrack tabTrack = new TableTrack();
        // No where clause, so every stored position is removed.
        tabTrack.db.execSQL("delete from " + tabTrack.getTableName());
    }
}
