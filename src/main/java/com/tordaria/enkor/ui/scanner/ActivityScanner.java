/*
 * Runs a one-shot camera decode. onCreate arms decodeSingle with the activity as callback, the
 * lifecycle methods start and stop the camera view, and the first result ends the activity.
 */
package com.tordaria.enkor.ui.scanner;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.tordaria.enkor.R;

/**
 * Camera barcode screen: hands the decoded text back as extra "result" with RESULT_OK.
 */
public class ActivityScanner extends AppCompatActivity implements BarcodeCallback {
    DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        barcodeView = findViewById(R.id.barcodeView);
        // decodeSingle reports only the first decoded barcode, so barcodeResult runs once per
        // scan.
        barcodeView.decodeSingle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        Intent data = new Intent();
        data.putExtra("result", result.getText());
        setResult(RESULT_OK, data);
        // Finishing after setResult hands the text to the caller's onActivityResult.
        finish();
    }
}
