package app.selviren.atc_findmychildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.ArmySites;

/** The jobs of the app from its launcher, against the stand-in sites of stubs/ reached as a proxy. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    // TroopSearch's nine fields in the order of the site's cells
    private static final int[] TROOP_FIELDS = {R.id.tr_name, R.id.tr_enter, R.id.tr_enter_date, R.id.tr_edu, R.id.tr_edu_date,
            R.id.tr_second, R.id.tr_second_date, R.id.tr_exclusive, R.id.tr_exclusive_date};
    private ArmySites sites;

    @Before
    public void startSites() throws Exception {
        sites = new ArmySites(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sites.port()));
    }

    @After
    public void stopSites() {
        sites.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // every screen shows a ProgressDialog while its AsyncTask runs and dismisses it in onPostExecute:
    // idle the main looper until then, and once more for the dialog that onPostExecute posts
    private static void awaitTask() throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (!(latest instanceof ProgressDialog) || !latest.isShowing()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the screen's task did not finish");
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Button button(Activity a, String label) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return (Button) v;
        }
        throw new AssertionError("no button " + label);
    }

    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    // the activity that the manifest declares as MAIN/LAUNCHER, opened from its launch intent
    private static MainActivity launcher() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.selviren.atc_findmychildren");
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    // the launcher's search form, as a person fills it, and the SearchResult it starts
    private static MainActivity fill(String enlist, String birth, String name) {
        MainActivity main = launcher();
        ((TextView) main.findViewById(R.id.enlistDate)).setText(enlist);
        ((TextView) main.findViewById(R.id.birthDate)).setText(birth);
        ((TextView) main.findViewById(R.id.trainName)).setText(name);
        button(main, "훈련병 조회").performClick();
        return main;
    }

    private static SearchResult searchTrainee(String enlist, String birth, String name) throws InterruptedException {
        SearchResult result = Robolectric.buildActivity(SearchResult.class, started(fill(enlist, birth, name))).setup().get();
        awaitTask();
        return result;
    }

    @Test
    public void startReachesEveryScreen() {
        MainActivity main = fill("20261110", "20050301", "김민준");
        Intent search = started(main);
        assertEquals(SearchResult.class.getName(), search.getComponent().getClassName());
        assertEquals("20261110", search.getStringExtra("spn_value"));
        assertEquals("20050301", search.getStringExtra("birth_value"));
        assertEquals("김민준", search.getStringExtra("name_value"));
        button(main, "사단별 훈련병 검색").performClick();
        assertEquals(SearchDiv.class.getName(), started(main).getComponent().getClassName());
        button(main, "자대배치 조회").performClick();
        assertEquals(TroopSearch.class.getName(), started(main).getComponent().getClassName());
        button(main, "연대 만화").performClick();
        assertEquals(SolidSketch.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void findTraineeShowsFieldsAndSquadPhoto() throws InterruptedException {
        SearchResult result = searchTrainee("20261110", "20050301", "김민준");
        assertEquals("훈련병 : 김민준", text(result, R.id.resultName));
        assertEquals("2026년 11월 10일 입대", text(result, R.id.resultDate));
        assertEquals("25연대", text(result, R.id.solidarity));
        assertEquals("3중대", text(result, R.id.company));
        assertEquals("2소대", text(result, R.id.platoon));
        assertEquals("147", text(result, R.id.alternation));
        assertNotNull(((ImageView) result.findViewById(R.id.photo)).getDrawable());
        assertEquals(View.GONE, result.findViewById(R.id.no_image).getVisibility());
    }

    @Test
    public void savePhotoRequestsDownloadAndOpensFile() throws InterruptedException {
        SearchResult result = searchTrainee("20261110", "20050301", "김민준");
        result.findViewById(R.id.photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) result.getSystemService(Activity.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(ReflectionHelpers.getField(result, "mDownloadQueueId")));
        assertEquals("http://katc.mil.kr/upload/squad/20261110_25_3_2.png", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/20261110_25_3_2.png"));

        result.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("다운로드 폴더에 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        Intent view = started(result);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "20261110_25_3_2.png")), view.getData());
        assertEquals("image/png", view.getType());
    }

    @Test
    public void letterListShowsTheTraineesLetters() throws InterruptedException {
        SearchResult result = searchTrainee("20261110", "20050301", "김민준");
        shadowOf(result).clickMenuItem(R.id.letter_list);
        Intent intent = started(result);
        assertEquals("훈련병 : 김민준", intent.getStringExtra("hun_name"));
        LetterListActivity letters = Robolectric.buildActivity(LetterListActivity.class, intent).setup().get();
        awaitTask();
        ListView list = (ListView) letters.findViewById(R.id.letters);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("힘내라 아들\n엄마 · 2026.11.20", list.getAdapter().getItem(0));
        assertEquals(View.GONE, letters.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void searchDivShowsTheDivisionsTrainee() throws InterruptedException {
        SearchDiv div = Robolectric.setupActivity(SearchDiv.class);
        awaitTask();
        Spinner spinner = (Spinner) div.findViewById(R.id.spinner_div);
        assertEquals(3, spinner.getCount());
        assertEquals("55사단", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        ((TextView) div.findViewById(R.id.trainName)).setText("박지훈");
        button(div, "검색").performClick();
        awaitTask();
        assertEquals("소대 : 1소대 박지훈", text(div, R.id.resultPlatoon));
        assertEquals("이름 : 박지훈", text(div, R.id.resultName));
        assertEquals("생년월일 : 2004.02.02", text(div, R.id.resultBirth));
        assertEquals("입영일 : 2026.10.13", text(div, R.id.resultDate));
    }

    @Test
    public void troopSearchShowsUnitsAndAddress() throws InterruptedException {
        TroopSearch troop = Robolectric.setupActivity(TroopSearch.class);
        ((TextView) troop.findViewById(R.id.rrn_front)).setText("050301");
        assertTrue(troop.findViewById(R.id.rrn_behind).isFocused());
        ((TextView) troop.findViewById(R.id.rrn_behind)).setText("3123456");
        troop.findViewById(R.id.btn_troop).performClick();
        awaitTask();
        String[] shown = {"김민준", "육군훈련소", "2026.08.04", "25연대", "2026.08.05", "정보없음", "정보없음", "제7보병사단", "2026.09.12"};
        for (int i = 0; i < TROOP_FIELDS.length; i++) assertEquals(shown[i], text(troop, TROOP_FIELDS[i]));
        assertEquals("충청남도 논산시 연무읍 육군훈련소 25연대", text(troop, R.id.tr_address).trim());
    }

    private static String title(SolidSketch sketch, int position) {
        return ((SolidSketch.ListData) ((ListView) sketch.findViewById(R.id.list)).getAdapter().getItem(position)).mTitle;
    }

    @Test
    public void sketchBoardPagesRefreshesSwitchesAndOpens() throws InterruptedException {
        SolidSketch sketch = Robolectric.setupActivity(SolidSketch.class);
        awaitTask();
        ListView list = (ListView) sketch.findViewById(R.id.list);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("23연대 만화 1화", title(sketch, 0));
        SolidSketch.ListData first = (SolidSketch.ListData) list.getAdapter().getItem(0);
        assertEquals("2026.10.01", first.mDate);
        assertNotNull(first.mImage);

        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, 6, 6, 12);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        awaitTask();
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("23연대 만화 14화", title(sketch, 13));

        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(sketch.findViewById(R.id.swipe), "mListener");
        refresh.onRefresh();
        awaitTask();
        assertEquals(12, list.getAdapter().getCount());

        shadowOf(sketch).clickMenuItem(R.id.solSpinner);
        ListView regiments = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("25연대", regiments.getAdapter().getItem(1));
        regiments.performItemClick(null, 1, 1);
        awaitTask();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("25연대 만화 1화", title(sketch, 0));

        list.performItemClick(null, 0, 0);
        Intent view = started(sketch);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.katc.mil.kr/katc/corner/c25/sketch.jsp?mode=view&article_no=481", view.getDataString());
    }

    // error paths

    @Test
    public void noSuchTraineeShowsNoResult() throws InterruptedException {
        SearchResult result = searchTrainee("20261110", "20050301", "최없음");
        for (int id : new int[]{R.id.resultName, R.id.solidarity, R.id.company, R.id.platoon, R.id.alternation}) {
            assertEquals("결과없음", text(result, id));
        }
        assertEquals("-", text(result, R.id.resultDate));
        assertEquals("결과 없음", dialogTitle());
    }

    @Test
    public void traineeWithoutPhotoOrLetters() throws InterruptedException {
        SearchResult result = searchTrainee("20261110", "20041215", "이서준");
        assertEquals("훈련병 : 이서준", text(result, R.id.resultName));
        assertEquals(View.VISIBLE, result.findViewById(R.id.no_image).getVisibility());
        result.findViewById(R.id.photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, shadowOf((DownloadManager) result.getSystemService(Activity.DOWNLOAD_SERVICE)).getRequestCount());
        shadowOf(result).clickMenuItem(R.id.letter_list);
        LetterListActivity letters = Robolectric.buildActivity(LetterListActivity.class, started(result)).setup().get();
        awaitTask();
        assertEquals(0, ((ListView) letters.findViewById(R.id.letters)).getAdapter().getCount());
        assertEquals(View.VISIBLE, letters.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void siteDownShowsErrorDialog() throws InterruptedException {
        sites.stop();
        searchTrainee("20261110", "20050301", "김민준");
        assertEquals("오류", dialogTitle());
        Intent intent = new Intent().putExtra("hun_name", "훈련병 : 김민준");
        Robolectric.buildActivity(LetterListActivity.class, intent).setup();
        awaitTask();
        assertEquals("오류", dialogTitle());
        SearchDiv div = Robolectric.setupActivity(SearchDiv.class);
        awaitTask();
        ((TextView) div.findViewById(R.id.trainName)).setText("박지훈");
        button(div, "검색").performClick();
    }

    @Test
    public void searchDivWithoutNameMarksTheField() throws InterruptedException {
        SearchDiv div = Robolectric.setupActivity(SearchDiv.class);
        awaitTask();
        button(div, "검색").performClick();
        assertEquals("이름을 정확히 입력해주세요.", ((TextView) div.findViewById(R.id.trainName)).getError().toString());
        awaitTask();
    }

    @Test
    public void troopSearchWithoutAllNineCellsShowsNoInformation() throws InterruptedException {
        // an unknown number, and a trainee whose page lists five units
        String[][] searches = {{"991231", "1000000", "-"}, {"041215", "3654321", "충청남도 논산시 연무읍 육군훈련소 27연대"}};
        for (String[] search : searches) {
            TroopSearch troop = Robolectric.setupActivity(TroopSearch.class);
            ((TextView) troop.findViewById(R.id.rrn_front)).setText(search[0]);
            ((TextView) troop.findViewById(R.id.rrn_behind)).setText(search[1]);
            troop.findViewById(R.id.btn_troop).performClick();
            awaitTask();
            for (int id : TROOP_FIELDS) {
                assertEquals("정보없음", text(troop, id));
            }
            assertEquals(search[2], text(troop, R.id.tr_address).trim());
            assertEquals("오류", dialogTitle());
        }
    }

    @Test
    public void troopSearchClosedWhileSearchingShowsNoMoreDialogs() {
        List<Runnable> held = new ArrayList<>();   // the search's background work, run only once the screen is gone
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<TroopSearch> screen = Robolectric.buildActivity(TroopSearch.class).setup();
        ((TextView) screen.get().findViewById(R.id.rrn_front)).setText("991231");
        screen.get().findViewById(R.id.btn_troop).performClick();
        screen.pause().stop().destroy();
        for (Runnable work : held) work.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
