/*
 * Shows a trainee's details and unit photo. They are scraped from a web page, using the three
 * values passed in the launching intent. If there is no network, the activity finishes. Otherwise
 * SendPost fetches session cookies and posts the values. It collects every td.td cell into result,
 * picks an image link and decodes that image into a bitmap. onPostExecute maps result indices 0 to
 * 4 onto six views, or shows a no-result state. Tapping the photo queues a download of imgUrl into
 * the public Downloads folder. A receiver, registered in onResume and unregistered in onPause,
 * opens the saved file when a download completes.
 */
package app.selviren.atc_findmychildren;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchResult extends AppCompatActivity {

    /**
     * These views are static, so they refer to the most recently created instance.
     */
    public static TextView resultName, resultDate, solidarity,
            company, platoon, alternation;

    private String url = "http://www.katc.mil.kr/katc/community/children.jsp";
    /**
     * Set by SendPost once an image link is found. The photo click does nothing while it is still
     * null.
     */
    private String imgUrl = null;

    private static SendPost asyncTask;
    /**
     * spn, birth and hname come from the intent extras, and trainer holds the name scraped by
     * SendPost.
     */
    public static String spn, birth, hname, trainer = "";
    public static TextView noImage;
    public static ImageView photo;

    Bitmap bitmap;
    Bitmap bitmap2;
    ConnectivityManager cManager;
    ProgressDialog dialog;

    /**
     * Holds the text of each td.td cell in document order. onPostExecute reads positions 0 to 4 by
     * fixed meaning.
     */
    List<String> result = new ArrayList<String>();

    private DownloadManager mDownloadManager;    /** 분대사진 다운을 위한 변수선언 시작 **/
    private Long mDownloadQueueId;
    /**
     * mFileName is the saved file's name, which the completion receiver uses to rebuild its path.
     */
    private String mFileName;
    /** 분대사진 다운을 위한 변수선언 끝 **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 다운로드 폴더에 분대사진을 저장하려면 SD카드 쓰기 권한이 필요하다
        // 아래의 조건문은 사용자에게 권한을 허락해달라는 창을 띄우는 역할을 한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 onward, writing to shared storage needs the runtime permission, so it is
            // requested with request code 1 when not yet granted.
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error", "You have permission");
            } else {
                Log.e("Permission error", "You have asked for permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            Log.e("Permission error", "You already have the permission");
        }

        // Intent로 전달 받은 값들을 Nullcheck 없이 바로 선언
        spn = getIntent().getStringExtra("spn_value");
        birth = getIntent().getStringExtra("birth_value");
        hname = getIntent().getStringExtra("name_value");

        // isInternetCon only checks that an active network is reported.
        if (!isInternetCon()) {
            Toast.makeText(this, "인터넷에 연결되지 않았습니다.", Toast.LENGTH_SHORT).show();
            this.finish();
        } else {
            asyncTask = new SendPost();
            asyncTask.execute();
        }

        // 텍스트 뷰 선언
        resultName = (TextView) findViewById(R.id.resultName);
        resultDate = (TextView) findViewById(R.id.resultDate);
        solidarity = (TextView) findViewById(R.id.solidarity);
        company = (TextView) findViewById(R.id.company);
        platoon = (TextView) findViewById(R.id.platoon);
        alternation = (TextView) findViewById(R.id.alternation);
        // 분대사진
        photo = (ImageView) findViewById(R.id.photo);
        noImage = (TextView) findViewById(R.id.no_image);

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.photo) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SearchResult.this);
                    dialog.setTitle("분대사진 다운로드");
                    dialog.setMessage("분대사진을 저장하시겠습니까?");
                    dialog.setCancelable(false);
                    dialog.setPositiveButton("저장", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Downloading happens only after SendPost has set imgUrl.
                            if(imgUrl != null) {
                                download(imgUrl);
                            }
                        }
                    });
                    dialog.setNegativeButton("취소", null);
                    dialog.show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.letter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.letter_list) {
            Intent i = new Intent(this, LetterListActivity.class);
            // Passes the label text itself, so it includes the prefix set in onPostExecute, or the
            // no-result text.
            i.putExtra("hun_name", resultName.getText().toString());
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This matches the registration in onResume, so the receiver is active only while the
        // activity is in the foreground.
        unregisterReceiver(mCompleteReceiver);
        dialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 다운로드가 완료되면 저장된 사진을 바로 열어볼 수 있게끔 리시버를 등록한다
        IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // It is registered in onResume so that it pairs with the unregister call in onPause.
        registerReceiver(mCompleteReceiver, completeFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dialog is null when the activity finished before SendPost ran.
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    /**
     * The show call is posted to the main looper so this can be called from a background thread.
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

    // 사진 다운로드 중 완료되었을 때
    private BroadcastReceiver mCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to any completed download broadcast while registered. It does not compare the
            // download id against mDownloadQueueId.
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // 다운받은 사진을 자동으로 실행시킨다.
                Toast.makeText(context, "다운로드 폴더에 저장되었습니다.", Toast.LENGTH_SHORT).show();

                Intent intent1 = new Intent();
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.setAction(android.content.Intent.ACTION_VIEW);

                // Rebuilds the same path that download() chose as the destination: the public
                // Downloads directory plus the last URL path segment.
                String localUrl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + mFileName;

                // Get the file extension (jpg, txt etc.) and its mime type.
                String extension = MimeTypeMap.getFileExtensionFromUrl(localUrl);
                // The extension is lowercased before the lookup. For example, "JPG" becomes "jpg",
                // which maps to image/jpeg.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

                // debug only
                Log.d("File Extension", extension);
                System.out.println("MimeType: " + mimeType);

                // Open the downloaded file
                File file = new File(localUrl);
                intent1.setDataAndType(Uri.fromFile(file), mimeType);

                try {
                    // The media scan broadcast is sent only if a viewer activity started. If none
                    // is found, the toast below is shown instead.
                    startActivity(intent1);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SearchResult.this, "파일을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Gets the DownloadManager on first use and reuses it afterwards.
     */
    public void download(String url) {
        if (mDownloadManager == null)
            mDownloadManager = (DownloadManager)getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("다운로드");
        request.setDescription("분대사진 다운로드 중..");  // 알림창에 들어가는 글씨
        List <String> pathSegmentList = Uri.parse(url).getPathSegments();
        // The last path segment of the URL is used as the file name. For example, a path ending in
        // /img/p.jpg saves as p.jpg.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pathSegmentList.get(pathSegmentList.size() - 1));
        mFileName = pathSegmentList.get(pathSegmentList.size() - 1);
        // enqueue returns the id of the queued download, which is kept here.
        mDownloadQueueId = mDownloadManager.enqueue(request);
    }


    private boolean isInternetCon() {
        cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cManager.getActiveNetworkInfo() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the trainee lookup and the photo fetch off the main thread, and returns the decoded
     * bitmap, or null.
     */
    private class SendPost extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(SearchResult.this);
            dialog.setMessage("훈련병을 조회하는 중...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                // This first GET is made only to obtain session cookies for the POST.
                Connection.Response connection = Jsoup.connect(url)
                        .timeout(5000)
                        .method(Connection.Method.GET)
                        .execute();

                // The birth value is sent under two field names.
                Document document = Jsoup.connect(url)
                        .data("search_val1", spn)
                        .data("search_val2", birth)
                        .data("birthDay", birth)
                        .data("search_val3", hname)
                        .cookies(connection.cookies())
                        .post();

                trainer = document.select("span.hun_nm").text();
                // Appends to result without clearing it first.
                Elements sel = document.select("td.td");
                for(Element ele : sel) {
                    result.add(ele.text());
                }

                URL img = null;
                Elements imgSelect = document.select("img.img_size01");

                // With two matching images the second is used, and with one the first. With zero
                // or more than two, img stays null, so the next line throws. The generic catch
                // then leaves bitmap null, with result already filled.
                if(imgSelect.size() == 2) {
                    img = new URL("http://katc.mil.kr" + imgSelect.get(1).attr("src"));
                } else if(imgSelect.size() == 1) {
                    img = new URL("http://katc.mil.kr" + imgSelect.get(0).attr("src"));
                }

                imgUrl = img.toString();

                System.out.println("Img: " + img);
                // A plain input-only HTTP GET of the image. decodeStream returns null if the bytes
                // are not a decodable image.
                HttpURLConnection conn = (HttpURLConnection) img.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.connect();

                bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                System.out.println("Image Load Error : " + e);
            }
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Bitmap s) {
            dialog.dismiss();
            super.onPostExecute(s);
            // An empty result means the request failed or the page had no cells, and only the
            // error dialog is shown.
            if(result.size() != 0) {
                // More than four cells are required because indices 0 to 4 are read. With one to
                // four cells, the no-result texts are shown instead.
                if(result.size() > 4) {
                    resultName.setText("훈련병 : " + trainer);

                    // 입대일을 "yyyy년 mm월 dd일" 형식으로 표시
                    Date current = null;
                    try {
                        // Parses the first cell as a date. If parsing fails, the exception is
                        // logged and the date view keeps its existing text.
                        current = new SimpleDateFormat("yyyymmdd").parse(result.get(0));
                        SimpleDateFormat currentDate = new SimpleDateFormat("yyyy년 mm월 dd일");
                        String newDate = currentDate.format(current);
                        resultDate.setText(newDate + " 입대");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Fixed cell order: 1 fills solidarity, 2 company, 3 platoon and 4
                    // alternation.
                    solidarity.setText(result.get(1));
                    company.setText(result.get(2));
                    platoon.setText(result.get(3));
                    alternation.setText(result.get(4));

                } else {

                    resultName.setText("결과없음");
                    resultDate.setText("-");
                    solidarity.setText("결과없음");
                    company.setText("결과없음");
                    platoon.setText("결과없음");
                    alternation.setText("결과없음");

                    makeDialog("결과 없음", "훈련병의 정보를 찾지 못하였습니다.\n부대배치를 받은 경우는 검색되지 않습니다.");
                }
                // 이미지 소스가 null이 아닐 때만 이미지를 보여준다.
                if(s != null) {
                    photo.setImageBitmap(s);
                    noImage.setVisibility(View.GONE);
                } else if(s == null) {
                    noImage.setVisibility(View.VISIBLE);
                }
            } else if(result.size() == 0) {
                makeDialog("오류", "오류가 발생하였습니다.\n육군훈련소 사이트 자체의 접속 장애일 수도 있습니다.");
            }
        }
    }
}
