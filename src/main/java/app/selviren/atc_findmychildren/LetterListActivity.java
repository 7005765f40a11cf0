package app.selviren.atc_findmychildren;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class LetterListActivity extends AppCompatActivity {
    private String url = "http://www.katc.mil.kr/katc/community/letter_list.jsp";
    private ListView listView;
    ProgressDialog mDialog;
    String hunName;
    List<String> letters = new ArrayList<>();
    boolean failed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_list);
        listView = (ListView) findViewById(R.id.letters);
        // SearchResult가 넘겨주는 값은 "훈련병 : 이름" 형식이다
        hunName = getIntent().getStringExtra("hun_name").replace("훈련병 : ", "");
        new LetterTask().execute();
    }

    public class LetterTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new ProgressDialog(LetterListActivity.this);
            mDialog.setMessage("편지 목록을 가져오는 중...");
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Document doc = Jsoup.connect(url).data("search_val3", hunName).timeout(5000).get();
                for (Element row : doc.select("tr.letter")) {
                    letters.add(row.select("td.title").text() + "\n"
                            + row.select("td.sender").text() + " · " + row.select("td.date").text());
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            mDialog.dismiss();
            super.onPostExecute(s);
            listView.setAdapter(new ArrayAdapter<>(LetterListActivity.this, android.R.layout.simple_list_item_1, letters));
            if (failed) {
                new AlertDialog.Builder(LetterListActivity.this).setTitle("오류")
                        .setMessage("편지 목록을 가져오지 못하였습니다.\n육군훈련소 사이트 자체의 접속 장애일 수도 있습니다.")
                        .setCancelable(false).setPositiveButton("확인", null).show();
            } else {
                listView.setEmptyView(findViewById(R.id.empty));
            }
        }
    }
}
