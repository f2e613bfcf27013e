/*
 * Requests the camera permission as soon as it is created. When the answer arrives, it either
 * starts MainActivity or shows a short toast, and it finishes either way.
 */
package com.miterix.nightvisionlongexpcam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Asks for the camera permission that the camera screen needs, then opens that screen, or
 * closes with a message when it is refused.
 */
public class PermissionsActivity extends AppCompatActivity {

    private static final int REQUEST_CAMERA = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which the system gives when the request is interrupted, counts as
        // a refusal. The request code is not compared, and this screen makes only the one request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            Toast.makeText(this, "Sorry, the camera permission is needed to take photos and videos.",
                    Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
