/*
 * Lets the user look up a trainee by name within a chosen unit by scraping a public web page. When
 * the activity is created, DivTask fetches the unit list. It fills the spinner adapter with labels
 * and fills arrayUrl with the matching links, both in the same order. searchDiv then turns the
 * selected spinner position into divUrl and runs SearchDivTask. That task fetches session cookies,
 * posts the name and appends the four scraped fields to the result labels. Both tasks share
 * mDialog and the activity's string fields, and each task reads those fields only after the
 * earlier step has set them.
 */
package app.selviren.atc_findmychildren;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchDiv extends AppCompatActivity {

    private ArrayAdapter<String> adapter;
    private ArrayList<String> arrayUrl;
    private String url = "http://www.army.mil.kr/iletter/selectDivMark.do";
    private String divUrl = null;
    /**
     * These are static, so they point to the views of the most recently created instance.
     */
    public static Spinner div;
    public static EditText trainName;
    TextView platoon, resultName,resultBirth, resultDate;
    ProgressDialog mDialog;
    /**
     * name and divUrl are set by searchDiv before SearchDivTask starts, and the str fields carry
     * scraped values from doInBackground to onPostExecute.
     */
    String name = null, strName, strBirth, strPlatoon, strDate, divStr = null;
    private static DivTask asyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_div);

        // onPreExecute runs synchronously inside execute(), so the adapter and mDialog exist
        // before the views are looked up. onPostExecute is posted to the main thread, so it cannot
        // run before onCreate returns and div has been assigned.
        asyncTask = new DivTask();
        asyncTask.execute();
        div = (Spinner)findViewById(R.id.spinner_div);
        trainName = (EditText)findViewById(R.id.trainName);
        platoon = (TextView)findViewById(R.id.resultPlatoon);
        resultName = (TextView)findViewById(R.id.resultName);
        resultBirth = (TextView)findViewById(R.id.resultBirth);
        resultDate = (TextView)findViewById(R.id.resultDate);
    }

    /**
     * The show call is posted to the main looper so this can be called from doInBackground on a
     * worker thread.
     */
    public void makeDialog(final String title, final String content) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(content);
        alert.setCancelable(false);
        alert.setPositiveButton("확인", null);
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                alert.show();
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        // mDialog is never null here, because onCreate starts DivTask and its onPreExecute creates
        // the dialog synchronously.
        mDialog.dismiss();
    }

    public void searchDiv(View v) {
        // An empty name shows an error on the field and stops the search. A non-empty name clears
        // any earlier error.
        if(trainName.getText().length() < 1) {
            trainName.setError("이름을 정확히 입력해주세요.");
            return;
        } else {
            trainName.setError(null);
            name = trainName.getText().toString();
        }

        // The spinner reports -1 when nothing is selected, for example when the unit list failed
        // to load and the adapter is empty.
        if(div.getSelectedItemPosition() < 0) {
            return;
        }
        // The spinner position is used as an index into arrayUrl, which is valid only because the
        // adapter labels and the links were added in the same loop. For example, position 2 picks
        // the third href, which is prefixed with the site root.
        divUrl = "http://www.army.mil.kr" + arrayUrl.get(div.getSelectedItemPosition());

        SearchDivTask task = new SearchDivTask();
        task.execute();
    }

    public class DivTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list and adapter are created on every run, so entries from an earlier load
            // are not kept.
            arrayUrl = new ArrayList<>();
            adapter = new ArrayAdapter<>(SearchDiv.this, R.layout.spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            mDialog = new ProgressDialog(SearchDiv.this);
            mDialog.setMessage("잠시만 기다려 주세요..\n인터넷 상태에 따라 시간이 걸릴 수 있습니다..");
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Times out after 5000 ms.
                Connection connection = Jsoup.connect(url).timeout(5000);
                Document doc = connection.get();

                // Each anchor under the div with id divsion is one unit. Its p#divisiontxt text
                // becomes the spinner label, and its href goes into arrayUrl at the same index.
                Elements div = doc.select("div#divsion a");
                for(Element element : div) {
                    adapter.add(element.select("p#divisiontxt").text());
                    arrayUrl.add(element.attr("href"));
                }
            } catch (Exception e) {
                // On failure the lists keep whatever entries were added before the exception, and
                // an error dialog is posted.
                e.printStackTrace();
                makeDialog("오류", "서버에 접속하는 중 오류가 발생하였습니다.\n육군 사이트 자체의 접속 장애일 수도 있습니다.");
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(String s) {
            mDialog.dismiss();
            super.onPostExecute(s);
            // The adapter is attached only after loading finishes. Selecting position 0 ensures
            // that a non-empty list has a valid selection for searchDiv.
            div.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            div.setSelection(0);
        }
    }

    public class SearchDivTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the mDialog reference, so onPause dismisses the dialog of the latest task.
            mDialog = new ProgressDialog(SearchDiv.this);
            mDialog.setMessage("잠시만 기다려 주세요..\n인터넷 상태에 따라 시간이 걸릴 수 있습니다..");
            mDialog.setCancelable(false);
            mDialog.show();

            // Labels are reset to their base text because onPostExecute appends " : value" to the
            // current text. Without the reset, repeated searches would stack the suffixes.
            platoon.setText("소대");
            resultName.setText("이름");
            resultBirth.setText("생년월일");
            resultDate.setText("입영일");
            // These are cleared so that a failed request leaves them null and the labels stay at
            // their base text.
            strPlatoon = strName = strBirth = strDate = null;
            divStr = div.getSelectedItem().toString().replace("사단", "");
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // This first GET is made only to obtain session cookies for the POST below.
                Connection.Response connection = Jsoup.connect(divUrl)
                        .timeout(5000)
                        .method(Connection.Method.GET)
                        .execute();

                // Posts the name as a UTF-8 form field, together with the session cookies and a
                // desktop browser user agent, and follows redirects.
                Document doc = Jsoup.connect(divUrl)
                        .header("Content-Type", "multipart/form-data")
                        .data("name", name)
                        .postDataCharset("UTF-8")
                        .cookies(connection.cookies())
                        .method(Connection.Method.POST)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36")
                        .followRedirects(true)
                        .post();

                System.out.println(doc);

                // Jsoup's text() joins the text of all descendants, so strPlatoon also contains
                // the link text that strName holds by itself. A missing element gives an empty
                // string, not null.
                strPlatoon = doc.select("div#divsion div#name2").text();
                strName = doc.select("div#divsion div#name2 a").text();
                strBirth = doc.select("div#divsion div#number12").text();
                strDate = doc.select("div#divsion div#number22").text();
            } catch (Exception e) {
                e.printStackTrace();
                makeDialog("오류", "서버에 접속하는 중 오류가 발생하였습니다.\n육군 사이트 자체의 접속 장애일 수도 있습니다.");
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(String s) {
            mDialog.dismiss();
            super.onPostExecute(s);

            // A null or empty value leaves the label at its base text. For example, strPlatoon "1"
            // makes that label read "소대 : 1".
            if(strPlatoon != null && !strPlatoon.isEmpty()) {
                platoon.setText(platoon.getText().toString() + " : " + strPlatoon);
            }
            if(strName != null && !strName.isEmpty()) {
                resultName.setText(resultName.getText().toString() + " : " + strName);
            }
            if(strBirth != null && !strBirth.isEmpty()) {
                resultBirth.setText(resultBirth.getText().toString() + " : " + strBirth);
            }
            if(strDate != null && !strDate.isEmpty()) {
                resultDate.setText(resultDate.getText().toString() + " : " + strDate);
            }
        }
    }
}
