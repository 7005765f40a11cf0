/*
 * Looks up a trainee's unit assignment on the army site from the two parts of a resident
 * registration number, and shows nine result fields plus a training-unit address. searchTroop
 * starts TroopSearchTask, whose onPreExecute reads both inputs and clears earlier results on the
 * UI thread. doInBackground fetches and parses two pages with Jsoup, and onPostExecute fills the
 * views or, when too few cells came back, shows placeholder text and an error dialog. searchResult
 * and eduAddress carry data between these steps, and the activity closes at start when no active
 * network is reported.
 */
package app.selviren.atc_findmychildren;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TroopSearch extends AppCompatActivity {
    EditText rrnFront;
    EditText rrnBehind;
    Button search;
    TextView trName;
    TextView trEnter;
    TextView trEnterDate;
    TextView trEdu;
    TextView trEduDate;
    TextView trSecond;
    TextView trSecondDate;
    TextView trExclusive;
    TextView trExclusiveDate;
    TextView trAddress;
    /**
     * Filled from the second page; stays null when that page fails or lacks the cell.
     */
    String eduAddress;

    String behind;
    String front;
    ConnectivityManager cManager;
    ProgressDialog mDialog;
    private TroopSearchTask asyncTask;
    private String url = "http://www.army.mil.kr/webapp/mbshome/mbs/mobile/";
    private String url_adr = "http://www.army.mil.kr/webapp/";
    /**
     * Table cell texts in page order; their position decides which view each text goes to.
     */
    private List<String> searchResult = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.troop_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (!isInternetCon()) {
            Toast.makeText(TroopSearch.this, "인터넷에 연결되지 않았습니다.", Toast.LENGTH_SHORT).show();
            finish();
        }
        rrnFront = (EditText) findViewById(R.id.rrn_front);
        rrnBehind = (EditText) findViewById(R.id.rrn_behind);
        search = (Button) findViewById(R.id.btn_troop);
        trName = (TextView) findViewById(R.id.tr_name);
        trEnter = (TextView) findViewById(R.id.tr_enter);
        trEnterDate = (TextView) findViewById(R.id.tr_enter_date);
        trEdu = (TextView) findViewById(R.id.tr_edu);
        trEduDate = (TextView) findViewById(R.id.tr_edu_date);
        trSecond = (TextView) findViewById(R.id.tr_second);
        trSecondDate = (TextView) findViewById(R.id.tr_second_date);
        trExclusive = (TextView) findViewById(R.id.tr_exclusive);
        trExclusiveDate = (TextView) findViewById(R.id.tr_exclusive_date);
        trAddress = (TextView) findViewById(R.id.tr_address);
        // Below Lollipop the button text is set to black explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            search.setTextColor(Color.BLACK);

        rrnFront.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text;
                text = rrnFront.getText().toString();
                // After six characters in the first field, focus moves on to the second.
                if (text.length() == 6) {
                    rrnBehind.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (asyncTask != null) {
            // cancel(true) also interrupts the running download.
            asyncTask.cancel(true);
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * The order matters: execute() runs onPreExecute before it returns, so the second field is
     * read before it is cleared here.
     */
    public void searchTroop(View v) {
        asyncTask = new TroopSearchTask();
        asyncTask.execute();
        rrnBehind.setText("");
    }

    public class TroopSearchTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(TroopSearch.this);
            mDialog.setMessage("잠시만 기다려 주세요..\n인터넷 상태에 따라 시간이 걸릴 수 있습니다..");
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            mDialog.setCancelable(false);
            mDialog.show();
            front = rrnFront.getText().toString();
            behind = rrnBehind.getText().toString();
            // 이전 조회 결과 초기화
            searchResult.clear();
            // Reset so that a failed lookup shows "-" rather than the previous address.
            eduAddress = null;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                //Get HTML template
                Document doc = Jsoup.connect(url + "army_search_result.jsp?p_jumin1=" + front + "&p_jumin2=" + behind).timeout(5000).get();
                // Every td on the page in document order; blank cells get the placeholder text, so
                // later cells keep their index.
                Elements result = doc.select("td");
                for(Element ele : result) {
                    if(ele.text().isEmpty()) {searchResult.add("정보없음");}
                    if(!ele.text().isEmpty()){searchResult.add(ele.text());}
                }
                Document doc1 = Jsoup.connect(url_adr + "recruitView.jsp?p_jumin1=" + front + "&p_jumin2=" + behind).get();
                // Takes the seventh td.tblTD2 cell; if there are fewer, the exception is caught
                // below and eduAddress stays null.
                Element eleAdr = doc1.select("td.tblTD2").get(6);
                // Two fixed notice sentences are stripped from the address text.
                eduAddress = eleAdr.text().replace("※ 편지발송시 반드시 중대/소대 소속을 확인하여 발송하시기 바라며,","");
                eduAddress = eduAddress.replace("중대/소대 소속은 해당부대의 카페(홈페이지)를 통하여 확인하시기 바랍니다.","");
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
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
            rrnBehind.setText("");
            // At least 9 cells are needed, because indices 0–8 map in order onto the nine result
            // views.
            if(searchResult.size() > 8) {
                trName.setText(searchResult.get(0));
                trEnter.setText(searchResult.get(1));
                trEnterDate.setText(searchResult.get(2));
                trEdu.setText(searchResult.get(3));
                trEduDate.setText(searchResult.get(4));
                trSecond.setText(searchResult.get(5));
                trSecondDate.setText(searchResult.get(6));
                trExclusive.setText(searchResult.get(7));
                trExclusiveDate.setText(searchResult.get(8));
            }else{
                trName.setText("정보없음");
                trEnter.setText("정보없음");
                trEnterDate.setText("정보없음");
                trEdu.setText("정보없음");
                trEduDate.setText("정보없음");
                trSecond.setText("정보없음");
                trSecondDate.setText("정보없음");
                trExclusive.setText("정보없음");
                trExclusiveDate.setText("정보없음");
                makeDialog("오류", "자대배치 조회에 실패하였습니다.\n사이트 자체의 접속 장애일 수도 있습니다.");
            }
            // Shows "-" when the address is missing or when stripping the notices left it empty.
            if(eduAddress != null && !eduAddress.isEmpty()){
                trAddress.setText(eduAddress);
            }else{
                trAddress.setText("-");
            }
        }
    }

    /**
     * Called here from onPostExecute on the main thread; posting only defers the show() to the
     * next loop pass.
     */
    public void makeDialog(String title, String content) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);    //제목
        alert.setMessage(content);    //내용
        // AlertDialog 셋팅
        alert.setCancelable(false);
        alert.setPositiveButton("확인", null);
        // 다이얼로그 보기
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                alert.show();
            }
        });
    }

    /**
     * Only checks that some active network is reported, not that the site can be reached.
     */
    private boolean isInternetCon() {
        cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cManager.getActiveNetworkInfo() != null;
    }
}
