/*
 * Main screen after login. It shows the stored point balance and loads a banner image. It lets the
 * user fill a code field by scanning with CaptureActivity, then posts that code to point.php and
 * shows the returned point count. Two buttons open links stored at login, one in an external app
 * and one inside WebViewFragment. One second after the view is first built, it asks for the camera
 * permission. All server parameters come from the "agas_point" preferences that LoginFragment
 * writes.
 */
package net.garvoto.agaspoint.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;

import net.garvoto.agaspoint.activity.CaptureActivity;
import net.garvoto.agaspoint.util.Const;
import net.garvoto.agaspoint.util.Utilities;
import net.garvoto.android.agaspoint.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class HomeFragment extends BetterFragment implements View.OnClickListener, Handler.Callback {
    /**
     * Kept across onCreateView calls so widgets and text survive a return from the back stack; on
     * reuse the view is detached from its old parent, because a view can only have one parent.
     */
    private View mView;
    private EditText mTxtQrCode;
    private TextView mLblPoint;
    private ImageView mImg;

    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.home, null);
            mTxtQrCode = mView.findViewById(R.id.txtQrCode);
            mLblPoint = mView.findViewById(R.id.txtPoint);
            mImg = mView.findViewById(R.id.img);

            mView.findViewById(R.id.btnSubmit).setOnClickListener(this);
            mView.findViewById(R.id.btnTukarPoint).setOnClickListener(this);
            mView.findViewById(R.id.btnGoToWeb).setOnClickListener(this);
            mView.findViewById(R.id.btnScanQrCode).setOnClickListener(this);

            SharedPreferences preferences = getContext().getSharedPreferences("agas_point", Context.MODE_PRIVATE);
            // With no "linxcol" link stored, the web button is hidden.
            if (preferences.getString("linxcol", "").length() == 0) {
                mView.findViewById(R.id.btnGoToWeb).setVisibility(View.GONE);
            }
            // Shows the value saved at login; a successful submit updates only the label, not this
            // preference.
            mLblPoint.setText("" + preferences.getInt("point", 0));

            // ask for the camera permission shortly after the view is shown
            mHandler = new Handler(this);
            // The message content is ignored; handleMessage only uses it as a one-second delay
            // before the permission check.
            mHandler.sendEmptyMessageDelayed(0, 1000);

            // load image
            loadImage();
        } else {
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }

        return mView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnScanQrCode) {
            // scan
            System.out.println("scan");

            // The decoded text comes back through onActivityResult under this request code.
            startActivityForResult(new Intent(getContext(), CaptureActivity.class), Const.REQUEST_CODE_QR_CODE);
        } else if (v.getId() == R.id.btnSubmit) {
            // An empty field shows an error and sends nothing.
            if (mTxtQrCode.getText().length() == 0) {
                mTxtQrCode.setError(getString(R.string.please_scan_qr_code));
                mTxtQrCode.requestFocus();
            } else {
                Utilities.hideSoftKeyboard(getContext(), mTxtQrCode);

                Utilities.showProgressDialog(getContext(), getString(R.string.loading));
                // doInBackground runs on a worker thread with the code text as strings[0];
                // onPostExecute runs on the main thread with its return value.
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... strings) {
                        try {
                            SharedPreferences preferences = getContext().getSharedPreferences("agas_point", Context.MODE_PRIVATE);

                            OkHttpClient http = new OkHttpClient();
                            FormBody data = new FormBody.Builder()
                                    .add("kode", preferences.getString("username", ""))
                                    .add("usex", preferences.getString("usex", ""))
                                    .add("qr_code", strings[0])
                                    .build();
                            Request request = new Request.Builder()
                                    .url(Const.SERVER + "point.php")
                                    .post(data)
                                    .build();
                            Response response = http.newCall(request).execute();
                            // A non-2xx body or a thrown exception is wrapped in a JSON object
                            // with the single key "exception", so onPostExecute handles every
                            // outcome by parsing one string.
                            if (response.code() >= 200 && response.code() < 300) {
                                return response.body().string();
                            } else {
                                return "{\"exception\":" + JSONObject.quote(response.body().string()) + "}";
                            }
                        } catch (Exception e) {
                            return "{\"exception\":" + JSONObject.quote(e.getMessage()) + "}";
                        }
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);

                        Utilities.hideProgressDialog();

                        System.out.println("result=" + s);
                        try {
                            JSONObject obj = new JSONObject(s);
                            // Any "exception" key is shown as an alert; otherwise the server
                            // message is shown, the field is cleared and the label takes "point",
                            // or 0 if that key is missing.
                            if (obj.has("exception")) {
                                Utilities.showAlert(getContext(), obj.optString("exception", ""));
                            } else {
                                Utilities.showAlert(getContext(), obj.optString("message", ""));

                                mTxtQrCode.setText("");
                                mTxtQrCode.requestFocus();
                                mLblPoint.setText("" + obj.optInt("point", 0));
                            }
                        } catch (Exception e) {
                            // A reply that is not a JSON object is shown raw.
                            Utilities.showAlert(getContext(), "Error parsing: " + s);
                        }
                    }
                }.execute(mTxtQrCode.getText().toString());
            }
        } else if (v.getId() == R.id.btnGoToWeb) {
            SharedPreferences preferences = getContext().getSharedPreferences("agas_point", Context.MODE_PRIVATE);
            if (preferences.getString("linxcol", "").length() > 0) {
                String url = preferences.getString("linxcol", "");
                try {
                    // Adds a query string with the URL-encoded username; for example "a b" becomes
                    // usn=a+b. If encoding fails, the bare stored link is opened.
                    url += "?usn=" + URLEncoder.encode(preferences.getString("username", ""), "UTF-8") + "&app=agaspoint&mnu=gotoweb";
                } catch (Exception e) {
                }

                // Opens the link in whichever external app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        } else if (v.getId() == R.id.btnTukarPoint) {
            SharedPreferences preferences = getContext().getSharedPreferences("agas_point", Context.MODE_PRIVATE);
            if (preferences.getString("linxcol_tukar_point", "").length() > 0) {
                String url = preferences.getString("linxcol_tukar_point", "");
                try {
                    url += "?usn=" + URLEncoder.encode(preferences.getString("username", ""), "UTF-8") + "&app=agaspoint&mnu=tukarpoint";
                } catch (Exception e) {
                }

                // This link opens inside the app; WebViewFragment reads it from the "url"
                // argument.
                Fragment fragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                fragment.setArguments(bundle);

                Utilities.showFragment(getMainActivity(), fragment, "home");
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only checks and requests; the request goes through the activity, so the outcome reaches
        // the activity's permission callback with code 2, not this fragment.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getMainActivity(), new String[]{
                    Manifest.permission.CAMERA
            }, 2);
        }

        return false;
    }

    private void loadImage() {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    OkHttpClient http = new OkHttpClient();
                    // try-with-resources closes the response; decodeStream gives null for bytes
                    // that are not an image.
                    try (Response response = http.newCall(new Request.Builder().url(Const.IMAGE_URL).build()).execute()) {
                        if (response.code() >= 200 && response.code() < 300) {
                            return BitmapFactory.decodeStream(response.body().byteStream());
                        }
                    }
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // On any failure the layout's image is left as it is.
                if (bitmap != null) {
                    mImg.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan returns RESULT_CANCELED and leaves the field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Const.REQUEST_CODE_QR_CODE) {
                mTxtQrCode.setText(data.getStringExtra("result"));
            }
        }
    }
}
