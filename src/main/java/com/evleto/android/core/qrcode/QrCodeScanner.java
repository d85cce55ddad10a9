package com.evleto.android.core.qrcode;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.action.ScanType;
import com.evleto.android.core.model.ItemCatalog;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

/**
 * Reads a QR code over a screen and turns it into the result of the scan: for a hotel code the
 * hotel, in the "Hotel" extra. The device camera is not driven here; the code is entered in the
 * field the scanner shows, in place of the camera preview.
 */
public class QrCodeScanner extends LinearLayout {

    private final EditText codeView;
    private Task<Intent>.TaskCompletionSource result;
    private ScanType type;
    private CancellationTokenSource cancellationTokenSource;

    public QrCodeScanner(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));
        codeView = new EditText(context);
        addView(codeView);
        Button scanButton = new Button(context);
        scanButton.setText(R.string.qrcode_scan);
        scanButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                onCode(codeView.getText().toString().trim());
            }
        });
        addView(scanButton);
    }

    public void show(ViewGroup parent) {
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The task ends with the scan's result once a code is read; a hotel code that the server does
     * not know ends it with the error.
     */
    public Task<Intent> scan(ScanType type) {
        this.type = type;
        result = Task.create();
        return result.getTask();
    }

    private void onCode(final String code) {
        if (code.isEmpty() || result == null) {
            return;
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        final Intent intent = new Intent();
        intent.putExtra("Code", code);
        if (type != ScanType.HOTEL) {
            result.setResult(intent);
            return;
        }
        cancellationTokenSource = new CancellationTokenSource();
        CoreManager.getInstance().getSession().getHotelService().fetchHotelInfo(code, cancellationTokenSource.getToken())
                .continueWith(new Continuation<ItemCatalog, Void>() {
                    @Override
                    public Void then(Task<ItemCatalog> task) {
                        if (task.isFaulted()) {
                            result.setError(task.getError());
                        } else {
                            intent.putExtra("Hotel", task.getResult());
                            result.setResult(intent);
                        }
                        return null;
                    }
                });
    }
}
