/*
 * Login screen. It prefills the username and password saved last time and requires both fields to
 * be non-empty. It then posts them to login.php. On success it saves the credentials plus the
 * server's "usex", "linxcol", "linxcol_tukar_point" and "point" into the "agas_point" preferences
 * and replaces itself with HomeFragment, which reads those values. Errors and replies that are not
 * JSON are shown as alerts.
 */
package net.garvoto.agaspoint.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.garvoto.agaspoint.util.Const;
import net.garvoto.agaspoint.util.Utilities;
import net.garvoto.android.agaspoint.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginFragment extends BetterFragment implements View.OnClickListener {
    /**
     * Cached across onCreateView calls so typed text survives a return from the back stack; reuse
     * detaches it from its previous parent.
     */
    private View mView;
    private EditText mTxtUsername, mTxtPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.login, null);
            mTxtUsername = mView.findViewById(R.id.txtUsername);
            mTxtPassword = mView.findViewById(R.id.txtPassword);

            mView.findViewById(R.id.btnLogin).setOnClickListener(this);

            SharedPreferences preferences = getActivity().getSharedPreferences("agas_point", Context.MODE_PRIVATE);
            mTxtUsername.setText(preferences.getString("username", ""));
            mTxtPassword.setText(preferences.getString("password", ""));
        } else {
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }

        return mView;
    }

    @Override
    public void onClick(View v) {
        // The username is checked before the password, so only the first empty field gets the
        // error and focus.
        if (mTxtUsername.length() == 0) {
            mTxtUsername.setError(getString(R.string.please_enter_username));
            mTxtUsername.requestFocus();
        } else if (mTxtPassword.length() == 0) {
            mTxtPassword.setError(getString(R.string.please_enter_password));
            mTxtPassword.requestFocus();
        } else {
            Utilities.hideSoftKeyboard(getContext(), mTxtUsername);
            Utilities.showProgressDialog(getContext(), getString(R.string.loading));

            // The values are read on the main thread and passed in as strings[0] and strings[1],
            // so the worker thread never touches the views.
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    try {
                        OkHttpClient http = new OkHttpClient();
                        FormBody data = new FormBody.Builder()
                                .add("username", strings[0])
                                .add("password", strings[1])
                                .build();
                        Request request = new Request.Builder()
                                .url(Const.SERVER + "login.php")
                                .post(data)
                                .build();
                        Response response = http.newCall(request).execute();
                        // Non-2xx bodies and exceptions become a JSON object with an "exception"
                        // key, giving onPostExecute one format to parse.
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
                        if (obj.has("exception")) {
                            Utilities.showAlert(getActivity(), obj.optString("exception", ""));
                        } else {
                            SharedPreferences preferences = getActivity().getSharedPreferences("agas_point", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Saves the fields as they read when the reply arrives, which is what
                            // the next launch prefills.
                            editor.putString("username", mTxtUsername.getText().toString());
                            // Missing keys are stored as "" or 0; an empty "linxcol" hides the web
                            // button on the home screen.
                            editor.putString("usex", obj.optString("usex", ""));
                            editor.putString("password", mTxtPassword.getText().toString());
                            editor.putString("linxcol", obj.optString("linxcol", ""));
                            editor.putString("linxcol_tukar_point", obj.optString("linxcol_tukar_point", ""));
                            editor.putInt("point", obj.optInt("point", 0));
                            // commit writes synchronously, so the HomeFragment created next reads
                            // the new values.
                            editor.commit();

                            Utilities.showFragment(getMainActivity(), new HomeFragment(), null);
                        }
                    } catch (Exception e) {
                        Utilities.showAlert(getActivity(), "Error parsing: " + s);
                    }
                }
            }.execute(mTxtUsername.getText().toString(), mTxtPassword.getText().toString());
        }
    }
}
