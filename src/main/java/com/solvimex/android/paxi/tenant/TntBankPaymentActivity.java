/*
 * Shows one bill's key, total and date and time from the launching intent, lets the tenant pick an
 * image through the system content picker and puts its bytes into an S3 bucket. onCreate reads the
 * language and label JSON from the paxi_data preferences and copies the s3_* extras into fields.
 * onActivityResult keeps the picked Uri in slip_uri and previews it. The upload button calls
 * upload only once slip_uri is set. upload reads the image on a new thread and reports back on the
 * UI thread: on success it returns RESULT_OK and finishes, and on any exception it hides the
 * loading layer and shows a toast.
 */
package com.solvimex.android.paxi.tenant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.solvimex.android.paxi.Model.LangAdmin;
import com.solvimex.android.paxi.R;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Shows the bill to be paid by bank transfer, lets the tenant pick the slip image and uploads it to
 * S3 with the s3_* values TntRentDetailActivity passes.
 */
public class TntBankPaymentActivity extends AppCompatActivity {

    private String TAG = TntBankPaymentActivity.class.getSimpleName();
    private static final String PaxiData = "paxi_data";
    /**
     * Request code that onActivityResult checks, so results of other requests are ignored.
     */
    private static final int PICK_SLIP = 1;

    /**
     * The s3_* fields are filled once in onCreate and read later by the upload thread. lang picks
     * which translation each label shows.
     */
    private String lang, s3_path, s3_filename, s3_bucket, s3_key, s3_secret;
    private RelativeLayout RL_loading;
    private LangAdmin langAdmin;
    /**
     * Stays null until a picked image comes back, and while it is null the upload button does
     * nothing.
     */
    private Uri slip_uri;
    /**
     * Time of the last accepted upload click on the elapsedRealtime clock. The starting value of 0
     * lets the first click through once the device has been up for more than a second.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tnt_bank_payment);
        // Missing keys give empty strings, which leave lang and the label JSON empty.
        SharedPreferences shared = getSharedPreferences(PaxiData, MODE_PRIVATE);
        lang = shared.getString("lang", "");
        langAdmin = new LangAdmin(shared.getString("admin_label", ""));
        RL_loading = (RelativeLayout) findViewById(R.id.RL_loading);

        // Every s3_* value and bill field comes only from the intent that opened this screen, so
        // its extras must be present.
        Bundle extras = getIntent().getExtras();
        s3_path = extras.getString("s3_path");
        s3_filename = extras.getString("s3_filename");
        s3_bucket = extras.getString("s3_bucket");
        s3_key = extras.getString("s3_key");
        s3_secret = extras.getString("s3_secret");

        TextView billing_key = (TextView) findViewById(R.id.billing_key);
        billing_key.setText(extras.getString("billing_key"));
        TextView total = (TextView) findViewById(R.id.total);
        total.setText(extras.getString("total"));
        TextView datetime = (TextView) findViewById(R.id.datetime);
        // Date and time arrive as separate extras and are shown joined by a single space.
        datetime.setText(extras.getString("date") + " " + extras.getString("time"));

        TextView btn_album = (TextView) findViewById(R.id.btn_album);
        TextView btn_upload = (TextView) findViewById(R.id.btn_upload);
        // All label lookups share one try block. If any translation is missing, the JSONException
        // skips it and every label after it, and those views keep the layout's own text.
        try {
            TextView txt_title = (TextView) findViewById(R.id.txt_title);
            txt_title.setText(langAdmin.slip_upload.getString(lang));
            TextView txt_billing_id = (TextView) findViewById(R.id.txt_billing_id);
            txt_billing_id.setText(langAdmin.billing_id.getString(lang) + " : ");
            TextView txt_rent_total = (TextView) findViewById(R.id.txt_rent_total);
            txt_rent_total.setText(langAdmin.rent_total.getString(lang) + " : ");
            TextView txt_datetime = (TextView) findViewById(R.id.txt_datetime);
            txt_datetime.setText(langAdmin.datetime.getString(lang) + " : ");
            btn_album.setText(langAdmin.album.getString(lang));
            btn_upload.setText(langAdmin.upload.getString(lang));
        } catch (JSONException e) {
            Log.d("LabelAdmin", "onCreate: " + e.getMessage());
        }

        RelativeLayout btn_back = (RelativeLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens any app that serves image content. The picked result comes back through
        // onActivityResult with PICK_SLIP.
        btn_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_SLIP);
            }
        });

        btn_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                // The time is stored before the null check, so a click made with no slip still
                // starts a new one-second window.
                mLastClickTime = SystemClock.elapsedRealtime();
                // Without a picked image the click is ignored, with no message.
                if (slip_uri != null) {
                    upload();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves any earlier slip_uri and its preview as they
        // were.
        if (requestCode == PICK_SLIP && resultCode == RESULT_OK && data != null && data.getData() != null) {
            slip_uri = data.getData();
            ImageView img_slip = (ImageView) findViewById(R.id.img_slip);
            try {
                // Decodes the whole image just for the preview. upload opens the Uri again because
                // this stream is used up here.
                img_slip.setImageBitmap(BitmapFactory.decodeStream(getContentResolver().openInputStream(slip_uri)));
            } catch (FileNotFoundException e) {
                Log.d(TAG, "onActivityResult: " + e.getMessage());
            }
        }
    }

    /**
     * Puts the slip to s3_bucket under s3_path/s3_filename off the main thread. The endpoint is the
     * SDK's own unless the "paxi.s3_endpoint" system property names another, which is then
     * addressed path-style.
     */
    private void upload() {
        // The loading layer stays visible until the thread either finishes the screen or hides the
        // layer on failure.
        RL_loading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the content Uri fully into memory in 8192-byte chunks, so the exact
                    // size is known before the put.
                    InputStream in = getContentResolver().openInputStream(slip_uri);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    byte[] slip = out.toByteArray();
                    ObjectMetadata metadata = new ObjectMetadata();
                    // The content length is the byte count read above. For example, a 250000-byte
                    // image is sent with length 250000.
                    metadata.setContentLength(slip.length);

                    // A new client is built for each upload from the key and secret passed in the
                    // intent.
                    AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(s3_key, s3_secret));
                    // This is a JVM system property. When it is not set, the client keeps its
                    // default endpoint. With path-style access the request goes to
                    // endpoint/bucket/key, so a plain host:port endpoint works.
                    String endpoint = System.getProperty("paxi.s3_endpoint");
                    if (endpoint != null) {
                        s3.setEndpoint(endpoint);
                        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
                    }
                    // The object key is the path and the filename joined by a slash. For example,
                    // s3_path "slips/2" and s3_filename "b.jpg" give "slips/2/b.jpg".
                    s3.putObject(s3_bucket, s3_path + "/" + s3_filename, new ByteArrayInputStream(slip), metadata);
                    // UI work goes back to the main thread. RESULT_OK tells the calling screen
                    // that the slip is stored.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } catch (final Exception e) {
                    Log.d(TAG, "upload: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RL_loading.setVisibility(View.GONE);
                            // The toast shows the exception's own message.
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }
}
