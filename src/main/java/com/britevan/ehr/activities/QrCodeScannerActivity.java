/*
 * Button taps ask for the camera permission if it is missing; otherwise they start the camera app,
 * which writes its photo to a file in app storage. The result is decoded with ZXing, and the QR
 * text is sent to the presenter as a login code. Success moves on to the home screen and finishes
 * this one; a photo with no readable code only shows a toast.
 */
package com.britevan.ehr.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.britevan.ehr.R;
import com.britevan.ehr.presenters.LoginPresenter;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

/**
 * Logs in with the code of the user's QR card, read from a camera photo.
 */
public class QrCodeScannerActivity extends BaseActivity {

    private File photoFile;
    private LoginPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scanner);
        presenter = new LoginPresenter(this);
        // One fixed file, overwritten by each photo.
        photoFile = new File(getFilesDir(), "qr_code.jpg");
        findViewById(R.id.btnScan).setOnClickListener(view -> takePhoto());
        findViewById(R.id.btnPasswordLogin).setOnClickListener(view ->
                startActivity(new Intent(this, LoginActivity.class)));
    }

    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // This tap only asks for the permission; taking the photo needs another tap once it is
            // granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 9);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app gets a content URI for the file under this authority, since it cannot
        // write to the app's private files directory directly.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.britevan.ehr.provider", photoFile));
        startActivityForResult(intent, 9);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9 is shared with the permission request; only a completed capture gets
        // here.
        if (requestCode == 9 && resultCode == RESULT_OK) {
            Bitmap photo = BitmapFactory.decodeFile(photoFile.getPath());
            int[] pixels = new int[photo.getWidth() * photo.getHeight()];
            // Copies the pixels as ARGB ints, row by row, with a stride of one image width.
            photo.getPixels(pixels, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
            try {
                // RGBLuminanceSource turns the pixels into gray levels, and HybridBinarizer turns
                // those into black and white for QRCodeReader.
                String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(photo.getWidth(), photo.getHeight(), pixels)))).getText();
                showLoading(this, getString(R.string.msg_please_wait));
                presenter.loginWithCode(code);
            } catch (ReaderException e) {
                showToast(getString(R.string.no_qr_code_found));
            }
        }
    }

    @Override
    public void onLoginSuccess() {
        hideLoading();
        goToHomeActivity();
        finish();
    }
}
