/*
 * Birth-date and region entry screen that fetches a daily forecast. initial() reads the locale,
 * loads the region codes and restores saved input from SharedPreferences before onCreate wires the
 * views. The date picker and spinner fill iYear, iMonth, iDay, sRegion and iRegion.
 * saveButtonTapped checks these fields, stores them, and starts MyTask. MyTask gets a token, then
 * asks for the prediction with the date read back from preferences. Its onPostExecute writes the
 * two result texts on the UI thread.
 */
package com.jallara.ziweiyang.ziweiyangapp;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends AppCompatActivity {

    /**
     * Banner ad that follows the activity lifecycle through onPause, onResume and onDestroy.
     */
    private AdView mAdView;
    /**
     * Created when the activity is, so the date picker opens on the day the screen was built.
     */
    Calendar calendar = Calendar.getInstance();
    TextView dobText;
    ImageButton dobButton;
    ImageButton regionButton;
    ImageButton logoButton;
    ImageButton forumButton;
    Spinner spinner;
    ImageButton download1ImageButton;
    ImageButton download2ImageButton;
    TextView result1Text;
    TextView result2Text;

    /**
     * Region codes from R.array.region_array, indexed by spinner position. The displayed region
     * arrays must list entries in the same order.
     */
    public String[] regiontimezone = null;

    SharedPreferences saveData;
    ProgressBar mProgressBar;

    /**
     * Name of the preferences file holding save_year, save_month, save_day and save_region.
     */
    public static String filename = "saveStringFilename";
    /**
     * Saved values read back from preferences as text; each is "" when nothing was stored.
     */
    String save_year;
    String save_month;
    String save_day;
    String save_region;

    //config
    public final String urlPath = "https://api.fortune-app.example/api_get_token.php?u=API_USER&p=API_PASSWORD";
    /**
     * YYYY, MM, DD, PPPP and LL are placeholders that MyTask replaces, and the token is appended
     * after token=.
     */
    public final String resultPath = "https://api.fortune-app.example/api_get_daily_predict.php?y=YYYY&m=MM&d=DD&t=PPPP&lang=LL&token=";

    public final String tcforumPath = "https://forum.fortune-app.example/tc/forum.php";
    public final String scforumPath = "https://forum.fortune-app.example/sc/forum.php";

    public final String downloadAppPath = "http://shouji.baidu.com/software/item?docid=APP_DOC_ID&from=as";
    String sRegion;
    int iYear;
    int iMonth;
    int iDay;
    /**
     * Spinner position, stored as save_region so the selection can be restored on the next launch.
     */
    int iRegion;

    /**
     * 2 unless the locale is zh_CN, in which case initial() sets 3. It picks the texts, forum page
     * and region list, and is sent as the lang parameter.
     */
    int current_language = 2;

    @Override
    public void onPause() {
        // Pausing the ad before super.onPause and resuming it after super.onResume keeps it
        // stopped while the activity is in the background.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as window features cannot be requested once content is
        // set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_index);

        Log.d("fortuneapp", "-----> index started");

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Runs before the views are wired, because the current_language checks and the save_*
        // checks below depend on what it loads.
        initial();

        TextView forum = findViewById(R.id.forumLink);
        forum.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("fortuneapp", "forum button clicked");
                Intent i = null;
                // The forum label and the forum button both open the same language-dependent page.
                if ( current_language == 2 ) {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(tcforumPath));
                }else{
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(scforumPath));
                }
                startActivity(i);
            }
        });

        forumButton = findViewById(R.id.button_forum);
        forumButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.d("fortuneapp", "forum button clicked");
                Intent i = null;
                if ( current_language == 2 ) {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(tcforumPath));
                }
                else {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(scforumPath));
                }
                startActivity(i);
            }
        });

        dobText = findViewById(R.id.textView_dob);
        dobButton = findViewById(R.id.button_dob);

        // Shows the stored date and copies it into the int fields, so saving again works without
        // reopening the picker.
        if (save_year != "" && save_month != "" && save_day != "") {
            dobText.setText(save_year + "年" + save_month + "月" + save_day + "日");

            iYear = Integer.parseInt(save_year);
            iMonth = Integer.parseInt(save_month);
            iDay = Integer.parseInt(save_day);
        }

        dobButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The calendar month is zero-based, matching what DatePickerDialog expects.
                DatePickerDialog datePickerDialog = new DatePickerDialog(IndexActivity.this, listener, calendar.get(calendar.YEAR), calendar.get(calendar.MONTH), calendar.get(calendar.DAY_OF_MONTH));
                // Stops future dates from being chosen as a birth date.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });

        regionButton = findViewById(R.id.button_region);
        ArrayAdapter<CharSequence> adapter;
        // The region list shown follows the language, but selection lookups always use
        // region_array.
        if(current_language == 2 ) {
            adapter = ArrayAdapter.createFromResource(this, R.array.region, android.R.layout.simple_spinner_item);
        }
        else {
            adapter = ArrayAdapter.createFromResource(this, R.array.sregion, android.R.layout.simple_spinner_item);
        }

        spinner = findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        // save_region holds iRegion as text, for example "4" restores the fifth entry.
        if (save_region != "") {
            spinner.setSelection(Integer.parseInt(save_region));
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Translates the displayed row into a region code. For example, position 3 sends
                // regiontimezone[3] as the t parameter.
                iRegion = position;
                sRegion = regiontimezone[position];

                Log.d("fortuneapp", "spinner position=" + position + ",id=" + id + ",sRegion=" + sRegion + ",selected=" + parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    protected void initial() {
        Log.d("fortuneapp", "-----> initial started");
        String systemLanguage = Locale.getDefault().toString();
        Log.d("fortuneapp", "system language=" + systemLanguage);

        // Only an exact zh_CN locale switches to simplified texts; any other locale keeps value 2
        // and the layout texts.
        if ( Locale.getDefault().toString().equalsIgnoreCase("zh_CN") ) {
            Log.d("fortuneapp", "change to simplifed");
            current_language = 3;
            TextView forum = findViewById(R.id.forumLink);
            forum.setText("公众论坛");

            TextView detail = findViewById(R.id.detailLink);
            detail.setText("奇门遁甲每日财运简介，请按此");

            TextView promot = findViewById(R.id.staticText);
            promot.setText("请输入出生年份，月份、日期。");

            TextView dobText = findViewById(R.id.textView_dob);
            dobText.setText("选择出生日期");
        }

        // Must be loaded before the spinner gets its adapter, since the selection callback indexes
        // this array.
        regiontimezone = getResources().getStringArray(R.array.region_array);

        download1ImageButton = findViewById(R.id.imageButton_download1);
        if ( current_language == 2 ) {
            download1ImageButton.setBackgroundResource(R.drawable.download_first);
        }
        else {
            download1ImageButton.setBackgroundResource(R.drawable.download_first_sim);
        }
        // Starting the frame animation is posted to the view's queue, so it runs once the button
        // is attached instead of during onCreate.
        download1ImageButton.post(new Runnable() {
            @Override
            public void run() {
                ((AnimationDrawable) download1ImageButton.getBackground()).start();
            }
        });
        // Exactly one of the two download buttons is visible. The first shows before a request,
        // and saveButtonTapped and cancelButtonTapped swap them.
        download1ImageButton.setVisibility(View.VISIBLE);

        download2ImageButton = findViewById(R.id.imageButton_download2);
        if ( current_language == 2 ) {
            download2ImageButton.setBackgroundResource(R.drawable.download_second);
        }
        else {
            download2ImageButton.setBackgroundResource(R.drawable.download_second_sim);
        }
        download2ImageButton.post(new Runnable() {
            @Override
            public void run() {
                ((AnimationDrawable) download2ImageButton.getBackground()).start();
            }
        });
        download2ImageButton.setVisibility(View.INVISIBLE);

        // Read here so that onCreate's restore code and MyTask can both use saveData.
        saveData = getSharedPreferences(filename, MODE_PRIVATE);
        save_year = saveData.getString("save_year", "");
        save_month = saveData.getString("save_month", "");
        save_day = saveData.getString("save_day", "");
        save_region = saveData.getString("save_region", "");
        Log.d("fortuneapp", "load saved year=" + save_year);
        Log.d("fortuneapp", "load saved month=" + save_month);
        Log.d("fortuneapp", "load saved day=" + save_day);
        Log.d("fortuneapp", "load saved region=" + save_region);

        mProgressBar = findViewById(R.id.progressBar);
        // Hidden until saveButtonTapped starts a request; onPostExecute hides it again.
        mProgressBar.setVisibility(View.GONE);

    }

    /**
     * Opens DetailActivity, which closes itself when its page calls performClick.
     */
    public void linkButtonTapped(View view) {
        Log.d("fortuneapp", "-----> linkButtonTapped started");
        Intent i = new Intent(this, DetailActivity.class);
        startActivity(i);
    }
    public void downloadButtonTapped(View view) {
        Log.d("fortuneapp", "----->downloadButtonTapped started");
        Uri marketUri = Uri.parse(downloadAppPath);
        Intent intent = new Intent(Intent.ACTION_VIEW,marketUri);
        startActivity(intent);
    }
    /**
     * Clears the results and zeroes the date fields, so saveButtonTapped stops at its year check
     * until a new date is picked. The stored preferences are left as they are.
     */
    public void cancelButtonTapped(View view) {
        Log.d("fortuneapp", "----->cancelButtonTapped started");
        spinner.setSelection(0);
        if(current_language == 3) {
            ((TextView) findViewById(R.id.textView_dob)).setText("选择出生日期");
        }
        else {
            ((TextView) findViewById(R.id.textView_dob)).setText("選擇出生日期");
        }
        ((TextView) findViewById(R.id.textView_result1)).setText("");
        ((TextView) findViewById(R.id.textView_result2)).setText("");
        // Restores the visibility pair used before a request.
        download1ImageButton.setVisibility(View.VISIBLE);
        download2ImageButton.setVisibility(View.INVISIBLE);
        iYear = 0;
        iMonth = 0;
        iDay = 0;
        sRegion = "";
    }
    public void saveButtonTapped(View view) {
        Log.d("fortuneapp", "-----> saveButtonTapped started");

        Log.d("fortuneapp", "year=" + iYear + ",month=" + iMonth + ",day=" + iDay);
        Log.d("fortuneapp", "final sRegion=" + sRegion);

        // Checks run in order year, month, day, region, and only the first failing one shows a
        // toast.
        if (iYear == 0) {
            if(current_language == 3) {
                Toast.makeText(this, "请输入出生年份", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "請輸入出生年份", Toast.LENGTH_SHORT).show();
            }
        } else if (iMonth == 0) {
            if(current_language == 3) {
                Toast.makeText(this, "请输入出生月份", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "請輸入出生月份", Toast.LENGTH_SHORT).show();
            }
        } else if (iDay == 0) {
            if(current_language == 3) {
                Toast.makeText(this, "请输入出生日期", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "請輸入出生日期", Toast.LENGTH_SHORT).show();
            }
        } else if (sRegion == "" || sRegion.equals("所在地時間") || sRegion.equals("所在地时间")) {
            if(current_language == 3) {
                Toast.makeText(this, "请输入所在地时间", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "請輸入所在地時間", Toast.LENGTH_SHORT).show();
            }
        } else {
            // From here on the request is under way: the download buttons swap, the old results
            // are cleared and the progress bar shows.
            download1ImageButton.setVisibility(View.INVISIBLE);
            download2ImageButton.setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.textView_result1)).setText("");
            ((TextView) findViewById(R.id.textView_result2)).setText("");
            mProgressBar.setVisibility(View.VISIBLE);

            Log.d("fortuneapp", "call api get token");

            // MyTask reads the date back from these preferences, so they are written before the
            // task starts.
            SharedPreferences.Editor editor = saveData.edit();
            editor.putString("save_year", String.valueOf(iYear));
            editor.putString("save_month", String.valueOf(iMonth));
            editor.putString("save_day", String.valueOf(iDay));
            editor.putString("save_region", String.valueOf(iRegion));
            editor.commit();

            // A new task is made for each tap, since an AsyncTask instance can only be executed
            // once.
            MyTask myTask = new MyTask();
            myTask.execute();

        }
    }

    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based. Picking 5 March 1990 gives monthOfYear 2, so iMonth
            // becomes 3 and the label reads 1990年3月5日.
            dobText.setText(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日");

            iYear = year;
            iMonth = monthOfYear+1;
            iDay = dayOfMonth;

            Log.d("fortuneapp", "selected year=" + iYear + ",month=" + iMonth + ",day=" + iDay);
        }
    };

    /**
     * Two chained HTTP GETs run on a background thread: one for a token, then one for the
     * prediction. The results are kept in fields for onPostExecute.
     */
    private class MyTask extends AsyncTask<Void, Void, Void> {
        URL url = null;
        HttpURLConnection urlConnection = null;
        String token = null;
        /**
         * Start empty, so a failed request leaves both texts unchanged on screen.
         */
        String result1="";
        String result2="";

        @Override
        protected void onPostExecute(Void result) {
            Log.d("fortuneapp", "-----> onPostExecute started");
            //show textView result

            Log.d("fortuneapp", "result1=" + result1);
            Log.d("fortuneapp", "result2=" + result2);

            // onPostExecute runs on the UI thread after doInBackground, so touching views here is
            // allowed.
            mProgressBar.setVisibility(View.GONE);

            if (result1 != "") {
                result1Text = findViewById(R.id.textView_result1);
                result1Text.setText(result1);
            }
            // org.json's getString turns a JSON null into the text "null", which is filtered out
            // here.
            if (result2 != "" && !"null".equals(result2)) {
                result2Text = findViewById(R.id.textView_result2);
                result2Text.setText(result2);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("fortuneapp", "-----> doInBackground started");

            try {
                url = new URL(urlPath);
                // getHeaderFields sends the request, and its Set-Cookie values are kept to be
                // replayed on the second call.
                urlConnection = (HttpURLConnection) url.openConnection();

                CookieManager msCookieManager = new CookieManager();
                Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                List<String> cookiesHeader = headerFields.get("Set-Cookie");

                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        // HttpCookie.parse returns a list, and only its first cookie is stored.
                        msCookieManager.getCookieStore().add(null,HttpCookie.parse(cookie).get(0));
                    }
                }
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);
                // Reads the body one char at a time until read returns -1, building the whole
                // response text.
                int data = isw.read();
                String stringText = "";
                while (data != -1) {
                    char current = (char) data;
                    data = isw.read();
                    stringText += current;
                }

                JSONObject jObject = new JSONObject(stringText);
                // The token reply must contain a boolean success. A missing key throws
                // JSONException, which ends the task with empty results.
                boolean success  = jObject.getBoolean("success");
                if (success) {
                    token = jObject.getString("token");
                    Log.d("fortuneapp", "token received");

                    //reload the birth date that was just saved
                    save_year = saveData.getString("save_year", "");
                    // These are the values just written in saveButtonTapped, in unpadded form, for
                    // example 1990, 3 and 5.
                    save_month = saveData.getString("save_month", "");
                    save_day = saveData.getString("save_day", "");
                    Log.d("fortuneapp", "loaded data year=" + save_year + ",month=" + save_month + ",day=" + save_day);

                    //set parameter for predict url
                    String tmpPath = resultPath;
                    // Each placeholder is replaced by text. For 5 March 1990 the query becomes
                    // y=1990&m=3&d=5, and the token is appended after token=.
                    tmpPath = tmpPath.replace("YYYY", save_year);
                    tmpPath = tmpPath.replace("MM", save_month);
                    tmpPath = tmpPath.replace("DD", save_day);
                    tmpPath = tmpPath.replace("PPPP", sRegion);
                    tmpPath = tmpPath.replace("LL", String.valueOf(current_language));
                    tmpPath = tmpPath.replace("token=", "token="+token);
                    // The logged URL masks the token.
                    Log.d("fortuneapp","final url="+tmpPath.replace("token="+token, "token=***"));

                    url = new URL(tmpPath);
                    urlConnection = (HttpURLConnection) url.openConnection();

                    if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                        // Sends the cookies from the token response, joined with semicolons, so
                        // the second call reuses that session.
                        urlConnection.setRequestProperty("Cookie", TextUtils.join(";",  msCookieManager.getCookieStore().getCookies()));
                    }

                    in = urlConnection.getInputStream();
                    isw = new InputStreamReader(in);
                    data = isw.read();
                    stringText = "";
                    while (data != -1) {
                        char current = (char) data;
                        data = isw.read();
                        stringText += current;
                    }

                    Log.d("fortuneapp","stringText1="+stringText);

                    // The prediction reply carries success, and when it is true, the out and out2
                    // texts fill result1 and result2.
                    JSONObject jObject2 = new JSONObject(stringText);
                    boolean success1  = jObject2.getBoolean("success");
                    Log.d("fortuneapp","success1="+success1);

                    if (success1) {
                        result1 = jObject2.getString("out");
                        result2 = jObject2.getString("out2");
                    }
                }
            } catch (MalformedURLException e) {
                // Every failure is only printed. The task still returns normally, and
                // onPostExecute hides the progress bar.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
