/*
 * Shows a paged list of sketch posts scraped from one regiment's board on the training-center
 * site, each row with a thumbnail, title and date. SketchTask builds the list URL from solid,
 * board and offset. It downloads and parses the page with Jsoup and fetches each thumbnail off the
 * UI thread, then appends the page on the UI thread to the list it captured when it was created.
 * SketchAdapter always renders the current mListData, which the refresh gesture and the regiment
 * menu replace with an empty list while resetting offset and pos. Reaching the bottom while idle
 * advances offset by 12 and loads the next page, and tapping a row opens the post in an external
 * viewer.
 */
package app.selviren.atc_findmychildren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SolidSketch extends AppCompatActivity {
    private ProgressDialog mDialog;
    private String main_url = "http://www.katc.mil.kr";                     //메인
    private String ske_url = "http://www.katc.mil.kr/katc/corner/c";        //연대만화
    private String sketchUrl;
    private String sketchUrl2;
    /**
     * solid and board form a pair that the regiment menu always sets together; the defaults 23/21
     * are the same as menu choice 0.
     */
    private int solid = 23;                                                 //연대 기본값
    /**
     * Sent as pager.offset; it grows by 12 for each further page and goes back to 0 on refresh or
     * a regiment change.
     */
    private int offset = 0;
    private int board = 21;
    SwipeRefreshLayout swipe;
    String[] solarr;
    /**
     * Row count recorded before the next page is appended, so onPostExecute can jump to the first
     * new row: with 12 rows loaded pos is 12, and once the next page arrives row 12 is selected.
     */
    int pos = 0;

    private ListView listView;
    ArrayList<ListData> mListData = new ArrayList<ListData>();
    SketchAdapter sketchAdapter = null;
    SketchTask sketchTask;
    boolean lastitemVisibleFlag = false;

    @Override
    protected void onStop() {
        super.onStop();
        if( mDialog != null )
        { mDialog.dismiss(); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solid_sketch);
        solarr = getResources().getStringArray(R.array.solid_array);
        listView = (ListView) findViewById(R.id.list);
        listView.setFastScrollEnabled(true);
        sketchAdapter = new SketchAdapter(this);
        listView.setAdapter(sketchAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // sketchUrl2 is set by the latest doInBackground, so the link base follows the
                // regiment of the last fetched page; the row's href is appended as it is.
                Intent webView = new Intent(Intent.ACTION_VIEW, Uri.parse(sketchUrl2 + mListData.get(position).mUrl));
                startActivity(webView);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // Recorded on every scroll state change, so it holds the count from before the
                // next page is appended.
                pos = listView.getAdapter().getCount();
                if (state == SCROLL_STATE_IDLE) {
                    // Waiting for the previous task to be FINISHED keeps page fetches one at a
                    // time, so a single scroll to the bottom cannot advance offset twice.
                    if (lastitemVisibleFlag && sketchTask.getStatus() == AsyncTask.Status.FINISHED) {
                        offset = offset + 12;
                        sketchTask = new SketchTask();
                        sketchTask.execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen, e.g. first 5 plus 8 visible is 13, which is
                // >= 13 total.
                lastitemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
            }
        });
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A fresh list rather than clear(): a task started earlier still appends to the
                // old list through its captured reference, while the adapter reads this new one.
                mListData = new ArrayList<>();
                offset = 0;
                pos = 0;
                sketchTask = new SketchTask();
                sketchTask.execute();
                // The swipe spinner is stopped at once; the progress dialog shown by the task
                // marks the loading instead.
                swipe.setRefreshing(false);
            }
        });
        sketchTask = new SketchTask();
        sketchTask.execute();
    }

    /**
     * Loads one page of posts. An AsyncTask can only run once, so every page load creates a new
     * instance.
     */
    public class SketchTask extends AsyncTask<String, Void, String> {
        ArrayList<ListData> page = new ArrayList<ListData>();   // 목록은 UI 스레드에서만 바꾼다
        ArrayList<ListData> list = mListData;                   // 새로고침·연대 변경 전에 시작한 작업은 옛 목록에 더한다

        @Override
        protected void onPreExecute() {
            // The dialog is cancelable, but dismissing it does not stop the background work.
            mDialog = new ProgressDialog(SolidSketch.this);
            mDialog.setMessage("가져오는 중...");
            mDialog.setCancelable(true);
            mDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // With solid 23, board 21 and offset 12 this gives ske_url +
                // "23/sketch.jsp?mode=list&board_no=21&pager.offset=12".
                sketchUrl = ske_url + String.valueOf(solid) + "/sketch.jsp?mode=list" + "&board_no=" + String.valueOf(board) + "&pager.offset=" + String.valueOf(offset);
                sketchUrl2 = ske_url + String.valueOf(solid) + "/sketch.jsp";
                // A separate request whose response message is only logged; Jsoup then fetches the
                // same URL again below.
                URL url = new URL(sketchUrl);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(false);
                httpConn.connect();
                System.out.println("Request : " + httpConn.getResponseMessage());
                httpConn.disconnect();

                //Get HTML template
                Document doc = Jsoup.connect(sketchUrl).timeout(2000).get();

                // Each matched element is one post box holding a thumbnail and a title/date list.
                Elements ele = doc.select("div.jwxe_root.jwxe_board.movie_img-board.ko" +
                        " > div.img_wrap > div.row_wrap > div.img_bx");
                for (Element elem :
                        ele) {
                    // The thumbnail src is used relative to the site root, so main_url is put in
                    // front of it.
                    String imgUrl = main_url + elem.select("div.thumb" +
                            " > a > img.thum_image_view").attr("src");

                    URL imgurl = new URL(imgUrl);
                    HttpURLConnection conn = (HttpURLConnection) imgurl.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.setDoOutput(false);
                    conn.connect();

                    // Stays null unless the server answers 200, and the row's ImageView is then
                    // given a null bitmap.
                    Bitmap ico_status = null;
                    int resCode = conn.getResponseCode();
                    if (resCode == HttpURLConnection.HTTP_OK) {    // 200
                        InputStream in = conn.getInputStream();
                        ico_status = BitmapFactory.decodeStream(in);
                    }
                    conn.disconnect();

                    String title = elem.select("dl.dl > dd.title > a").text();
                    // The raw href is kept and joined to sketchUrl2 only when the row is tapped.
                    String itemUrl = elem.select("dl.dl > dd.title > a").attr("href");
                    String date = elem.select("dl.dl > dd.create_dt").text();
                    ListData lData = new ListData(ico_status, title, date, itemUrl);
                    page.add(lData);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // This runs on the background thread, which is why makeDialog posts to the main
                // looper; posts parsed before the failure are still in page and get appended.
                makeDialog("오류", "연대만화를 가져오는 중 오류가 발생하였습니다.\n육군훈련소 사이트 자체의 접속 장애일 수도 있습니다.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            mDialog.dismiss();
            super.onPostExecute(s);
            // The append happens here on the UI thread. Setting the adapter again and selecting
            // pos then moves the list to the first row of the new page.
            list.addAll(page);
            sketchAdapter.notifyDataSetChanged();
            listView.setAdapter(sketchAdapter);
            listView.setSelection(pos);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.solidarity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.solSpinner) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle("연대 선택");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.select_dialog_singlechoice, solarr);
            alertBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index of the tapped entry in solarr, so the order of
                    // solid_array must match these cases. Each case sets a regiment number
                    // together with its board number, and an index outside 0–6 keeps the current
                    // pair.
                    switch (which) {
                        case 0:
                            solid = 23;
                            board = 21;
                            break;
                        case 1:
                            solid = 25;
                            board = 48;
                            break;
                        case 2:
                            solid = 26;
                            board = 49;
                            break;
                        case 3:
                            solid = 27;
                            board = 50;
                            break;
                        case 4:
                            solid = 28;
                            board = 51;
                            break;
                        case 5:
                            solid = 29;
                            board = 52;
                            break;
                        case 6:
                            solid = 30;
                            board = 53;
                            break;
                    }
                    // Starting over: offset 0 and an empty list, so the first page of the new
                    // regiment replaces the old rows.
                    offset = 0;
                    pos = 0;
                    mListData = new ArrayList<>();
                    sketchTask = new SketchTask();
                    sketchTask.execute();
                }
            });
            alertBuilder.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Usable from any thread: the builder is filled in on the caller's thread, and only show() is
     * posted to the main looper.
     */
    public void makeDialog(String title, String content) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);    //제목
        alert.setMessage(content);    //내용
        // AlertDialog 셋팅
        alert.setCancelable(false);
        // A null listener means the button only closes the dialog.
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
     * Holds no rows of its own and reads the mListData field on every call, so replacing that
     * field changes what the list shows after the next notify or setAdapter.
     */
    public class SketchAdapter extends BaseAdapter {
        private Context mContext = null;

        public SketchAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row layout is inflated without a parent, and the new view is returned to the
                // ListView to attach.
                convertView = inflater.inflate(R.layout.sketch_item, null);

                holder.mImage = (ImageView) convertView.findViewById(R.id.imageView);
                holder.mTitle = (TextView) convertView.findViewById(R.id.textTitle);
                holder.mDate = (TextView) convertView.findViewById(R.id.textDate);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ListData mData = mListData.get(position);

            holder.mImage.setImageBitmap(mData.mImage);
            holder.mTitle.setText(mData.mTitle);
            holder.mDate.setText(mData.mDate);
            return convertView;
        }
    }

    /**
     * Cached on each row view through setTag, so the three findViewById lookups run once per
     * inflated row instead of on every bind.
     */
    class ViewHolder {
        public ImageView mImage;
        public TextView mTitle;
        public TextView mDate;
    }

    /**
     * One row of the list; mImage is null when the thumbnail could not be fetched.
     */
    public class ListData {
        public Bitmap mImage;
        public String mTitle;
        public String mDate;
        public String mUrl;

        public ListData(Bitmap image, String title, String date, String url) {
            mImage = image;
            mTitle = title;
            mDate = date;
            mUrl = url;
        }
    }

}
