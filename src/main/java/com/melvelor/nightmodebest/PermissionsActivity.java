/*
 * Requests the camera permission as soon as the screen is created and again each time the allow
 * button is tapped. Only a grant answering this request code opens MainActivity and finishes this
 * screen; a refusal or an empty result leaves the user here to try again.
 */
package com.melvelor.nightmodebest;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Asks for the camera at start and again from its button; once granted it opens the camera
 * screen.
 */
public class PermissionsActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult to tell this request apart from any other.
     */
    private static final int REQUEST_CAMERA = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        findViewById(R.id.btnAllow).setOnClickListener(view -> requestCamera());
        requestCamera();
    }

    private void requestCamera() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is interrupted, so its length is checked before
        // index 0 is read.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes this screen from the back stack, so pressing back in MainActivity
            // does not return here.
            finish();
        }
    }
}
