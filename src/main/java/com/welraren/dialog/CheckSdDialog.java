/*
 * Checks for the security card when the dialog is created and on each retry. With a card present
 * it asks LicenseActivator to activate; otherwise it shows the no-card message. The activator
 * reports back through onResult, which stores the code in AppState.count, closes the dialog for 1
 * or 5, and shows status text. The dialog is not cancelable: retry repeats the check, and start
 * closes the dialog whatever the status.
 */
package com.welraren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welraren.AppState;
import com.welraren.R;
import com.welraren.license.LicenseActivator;
import com.welraren.license.TokenStore;
import com.welraren.util.CardChecker;

public class CheckSdDialog extends Dialog implements LicenseActivator.ActivationListener {

    enum CardStatus {Check, NoCard, Pending}

    Context context;

    Button retryButton;
    Button startButton;
    TextView statusText;
    ProgressBar progressBar;
    LicenseActivator cardManager;
    TokenStore cardInfo;

    public CheckSdDialog(Context context) {
        super(context);
        this.context = context;
        this.cardManager = new LicenseActivator(this.context, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.z_dialog_check_sd);
        setCancelable(false);
        // Binding must come before checkCard, because bindViews sets the listener that routes
        // activation results back to onResult.
        bindViews();

        checkCard();
    }

    private void checkCard() {
        if(CardChecker.isCardPresent(getContext())) {
            cardManager.activate();
        } else {
            showStatus(CardStatus.NoCard);
        }
    }

    public void bindViews() {

        retryButton = (Button) findViewById(R.id.buttonMyRetry);
        startButton = (Button) findViewById(R.id.buttonMyStart);
        statusText = (TextView) findViewById(R.id.textContent);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCard();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        cardInfo = new TokenStore(context);
        cardManager.setListener(CheckSdDialog.this);
    }


    /**
     * Check shows the progress bar. NoCard and Pending hide it with GONE, which also frees its
     * space.
     */
    private void showStatus(CardStatus status) {
        if (status == CardStatus.Check) {
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText("Checking my security card...");
        } else if (status == CardStatus.NoCard) {
            progressBar.setVisibility(View.GONE);
            statusText.setText(R.string.msg_cannot_find_card);
        } else if (status == CardStatus.Pending) {
            progressBar.setVisibility(View.GONE);
            statusText.setText("Current card is invalid one.");
        }


    }

    @Override
    public void onResult(int count) {
        // The result is stored before any branch, whether or not the dialog closes; 5 (new key
        // stored) is stored as 1, as CaptureService and GpsSourceDialog do.
        AppState.count = count == 5 ? 1 : count;
        // Codes 1 and 5 dismiss but still go on to the status branches below. There, 0 shows
        // NoCard and any other code, 2 included, shows Pending.
        if (count == 1
                || count == 5) {
            // for everything is okay
            dismiss();
        }

        // show error status
        if (count == 0) {
        	showStatus(CardStatus.NoCard);
        } else if (count == 2) {
        	showStatus(CardStatus.Pending);
        } else {
        	showStatus(CardStatus.Pending);
        }
    }

    /**
     * Empty, so a missing-info report leaves the dialog showing its current status.
     */
    @Override
    public void onMissingInfo() {
    	
    }
}
