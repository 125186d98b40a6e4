/*
 * Shows a scrollable diagnostic screen built from LoggingManager: when the screen opens, and again
 * after the log is cleared, a background thread joins the device report and the stored error log,
 * then posts the text to the view on the UI thread. Clear Log asks for confirmation before wiping
 * the log file. Send Report fills an email send intent with the full report, also built off the UI
 * thread, and then opens a chooser. The up arrow and back both end the screen through the same
 * path, returning result code ERROR_REQUEST.
 */
package net.garlevel.topsinventory.Logging;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import net.garlevel.topsinventory.R;
import net.garlevel.topsinventory.SupportingFiles.AppConfig;

public class ErrorReportingActivity extends AppCompatActivity {

  private String TAG = getClass().getSimpleName();
  private TextView mTextView;
  public static final String ERROR_REPORTING = "net.garlevel.topsinventory.error_reporting_activity";
  /**
   * Passed to setResult as the result code, not as a request code, so the caller's
   * onActivityResult receives resultCode 22102 with an empty data intent.
   */
  public static final int ERROR_REQUEST = 22102;

  public ErrorReportingActivity() {}

  public static Intent newIntent(Context packageContext) {
    return new Intent(packageContext, ErrorReportingActivity.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_error_reporting);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_GREY)));
    getSupportActionBar().setTitle("ERROR REPORTING");

    Button btnClearLog = findViewById(R.id.btnClearLog);
    btnClearLog.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
              AlertDialog.Builder builder = new AlertDialog.Builder(ErrorReportingActivity.this);
              builder.setTitle("Clear Log");
              builder.setMessage("Are you sure you want to clear the entire log?");

              builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                  // With write permission granted, this truncates the log file. The view is then
                  // rebuilt, so it shows the NO LOGGED MESSAGES line in place of the old entries.
                  LoggingManager.getInstance(getApplicationContext()).clearReport();
                  updateTextView();
                }
              });
              // The empty listener only lets the dialog close; nothing is cleared.
              builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              });
              builder.show();
            }
    });

    Button btnReport = findViewById(R.id.btnSendReport);
    btnReport.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendEmail();
      }
    });

    mTextView = findViewById(R.id.tvErrorLog);
    mTextView.setMovementMethod(new ScrollingMovementMethod());

    // Runs last because the posted runnable writes to mTextView, which must already be assigned.
    updateTextView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        returnToCallingIntent();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    // Replaces the default back handling so that back, like the up arrow, sets the result before
    // finishing.
    returnToCallingIntent();
  }

  private void returnToCallingIntent() {
    setResult(ERROR_REQUEST, new Intent());
    finish();
  }

  private void updateTextView() {
    // The device report comes before the log. It includes synchronous HTTP status checks, so it is
    // built on a background thread and then shown on the UI thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Layout of the shown text: the device report first, then this header line, then either
        // the log lines or a placeholder.
        String outStrings = LoggingManager.getInstance(ErrorReportingActivity.this).getSubReport() + " ---------- LOGGED ERRORS REPORT ----------- " + System.getProperty("line.separator");
        try {
          // The log file is read twice, once for this length test and once for the text. Without
          // write permission getLogReport returns a non-empty notice, so that notice is shown
          // instead of NO LOGGED MESSAGES.
          if (LoggingManager.getInstance(ErrorReportingActivity.this).getLogReport().toString().length() > 0) {
            outStrings = outStrings + LoggingManager.getInstance(ErrorReportingActivity.this).getLogReport();
          } else {
            outStrings = outStrings + "NO LOGGED MESSAGES";
          }
        } catch (IOException e) {
          e.printStackTrace();
        } catch (NullPointerException e) { }
        // Copied into a final local so the UI-thread runnable can capture it.
        final String report = outStrings;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mTextView.setText(report);
          }
        });
      }
    }).start();
  }

  public void sendEmail() {
    // Declared final so the background thread can add the body before the chooser is started.
    final Intent i = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type limits the chooser to apps that handle email messages.
    i.setType("message/rfc822");
    i.putExtra(Intent.EXTRA_EMAIL  , new String[]{AppConfig.PRODUCTION_EMAIL_ADDRESS});
    i.putExtra(Intent.EXTRA_SUBJECT, "TOPS ERROR REPORT");
    // The report makes HTTP status checks, so it is built on a background thread, and the chooser
    // is opened on the UI thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        i.putExtra(Intent.EXTRA_TEXT   , LoggingManager.getInstance(ErrorReportingActivity.this).getFullReportToEmail());
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              // Thrown when no installed app accepts the intent; a short toast is shown instead.
              startActivity(Intent.createChooser(i, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
              Toast.makeText(ErrorReportingActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    }).start();
  }
}
