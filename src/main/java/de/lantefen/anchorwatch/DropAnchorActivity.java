/*
 * Lets the user pick a bearing, distance and radius on three seek bars and hands them back to the
 * calling activity as int extras of a result Intent, keyed by the public PARM_ constants. onCreate
 * binds the views, seeds the values and registers this class as listener. onProgressChanged keeps
 * each field and its label in step with its bar, and onClick returns the values and finishes.
 */
package de.lantefen.anchorwatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class DropAnchorActivity extends AppCompatActivity implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener{

    public static final String PARM_BEARING = "parmBearing";
    public static final String PARM_DISTANCE = "parmDistance";
    public static final String PARM_RADIUS = "parmRadius";

    TextView tvBearing;
    TextView tvDistance;
    TextView tvRadius;
    SeekBar sbBearing;
    SeekBar sbDistance;
    SeekBar sbRadius;

    /**
     * These hold the current slider values, copied from the bars in onProgressChanged and sent
     * back by onClick.
     */
    int bearing;
    int distance;
    int radius;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drop_anchor);
        tvBearing = findViewById(R.id.tvBearing);
        tvDistance = findViewById(R.id.tvDistance);
        tvRadius = findViewById(R.id.tvRadius);
        sbBearing = findViewById(R.id.sbBearing);
        sbDistance = findViewById(R.id.sbDistance);
        sbRadius = findViewById(R.id.sbRadius);
        findViewById(R.id.btCurrentPos).setOnClickListener(this);
        findViewById(R.id.btBearDistPos).setOnClickListener(this);

        bearing = 0;
        distance = 0;
        // Radius starts from the chain-length preference read through Prefs, with 50 given as the
        // second argument, while bearing and distance always start at zero.
        radius = Prefs.getInt(R.string.pref_chain_length,50);

        sbBearing.setOnSeekBarChangeListener(this);
        sbDistance.setOnSeekBarChangeListener(this);
        sbRadius.setOnSeekBarChangeListener(this);
        tvDistance.setText(String.valueOf(distance));
        tvBearing.setText(String.valueOf(bearing));
        // The listeners are already set, so a change here can run onProgressChanged, which copies
        // the bar's own progress back into radius.
        sbRadius.setProgress(radius);
        tvRadius.setText(String.valueOf(radius));

    }

    @Override
    public void onClick(View view) {
        // The current-position button zeroes bearing and distance so the result carries no offset;
        // the other button returns the slider values as they stand.
        if(view.getId()==R.id.btCurrentPos){
            sbBearing.setProgress(0);
            sbDistance.setProgress(0);
            bearing = 0;
            distance = 0;
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra(PARM_BEARING,bearing);
        returnIntent.putExtra(PARM_DISTANCE,distance);
        returnIntent.putExtra(PARM_RADIUS,radius);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }
    @Override
    protected void onDestroy() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED,returnIntent);
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
        // Reads the bar's progress and routes it by view id into the matching field and label.
        int progress = seekBar.getProgress();

        switch (seekBar.getId()){
            case R.id.sbBearing:
                bearing = progress;
                tvBearing.setText(String.valueOf(bearing));
                break;
            case R.id.sbDistance:
                distance = progress;
                tvDistance.setText(String.valueOf(distance));
                break;
            case R.id.sbRadius:
                radius = progress;
                tvRadius.setText(String.valueOf(radius));
                break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
