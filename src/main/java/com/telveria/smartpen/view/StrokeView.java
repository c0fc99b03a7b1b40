/*
 * Shows one page's pen strokes over a downloaded background image, using a child DrawView that
 * fills the layout. drawPointData stores the page parameters, clears the canvas, starts a network
 * fetch that saves strokes into the local database, and downloads the background image in
 * parallel. Drawing starts in startDraw only after both a layout pass and that image callback have
 * happened. startDraw then registers for EventBus update events and replays database rows after an
 * id cursor (lastId). Passes from the io scheduler and from EventBus threads share lastId,
 * lastDrawPoint and breakCycle, and isDrawing and drawAgain keep those passes from overlapping.
 */
package com.telveria.smartpen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PathUtils;
import com.telveria.smartpen.db.DataBaseSingleton;
import com.telveria.smartpen.db.PointDataEntity;
import com.telveria.smartpen.db.PointDataUpdateEvent;
import com.telveria.smartpen.db.QueryTimeStampEntity;
import com.telveria.smartpen.draw.DrawView;
import com.telveria.smartpen.network.JZNetworkSingleton;
import com.telveria.smartpen.network.NetworkDownloadResultListener;
import com.telveria.smartpen.network.NetworkImageListener;
import com.telveria.smartpen.network.StrokesResultData;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Methods run on the main thread, on RxJava io threads and on EventBus async threads, so the
 * callbacks declared at the end can be invoked off the main thread.
 */
public class StrokeView extends RelativeLayout {
    /**
     * Each view's own: setting it true stops this view's running draw loop before its next point.
     * It is reset to false in startDraw and at the end of queryUpdatePointData.
     */
    volatile boolean breakCycle = false;
    /**
     * True while queryUpdatePointData is reading and drawing rows; read and written only inside
     * synchronized (this).
     */
    private boolean isDrawing = false;
    /**
     * Set when an update arrives while a draw runs, so that draw queries once more when it ends.
     */
    private boolean drawAgain = false;
    /**
     * Previous drawn point, used for the distance test that decides where a stroke starts.
     * startDraw sets it to a blank entity, so the first real point is measured against that entity
     * rather than against null.
     */
    private PointDataEntity lastDrawPoint;
    /**
     * Id cursor passed to queryUpdatePointDataById. After each pass it holds the id of the last
     * row returned. queryPointData sets it to firstId - 1 before redrawing fetched data.
     */
    private long lastId = 0;
    /**
     * Base width; each point adds penWidths[tk % 4]. For example, tk 3 with penWidth 1.0 draws at
     * 3.0.
     */
    private float penWidth = 1.0f;
    private int pageTypeInt;
    private String pageType;
    /**
     * Stays null while transparentBackground is true, even after an image is downloaded.
     */
    private Bitmap pageBg;
    private String pageBgpUrl;
    private boolean transparentBackground;
    private long pageId;
    private String userId;
    private String userName;
    private String token;
    private int isQueryHistory;
    private String downloadUrl;
    /**
     * layoutSuccess and downloadSuccess together gate startDraw and queryUpdatePointData; both
     * must be true before any database rows are drawn.
     */
    private boolean layoutSuccess = false;
    private boolean downloadSuccess = false;
    DrawView drawView;
    /**
     * Indexed by fc % 4 in queryUpdatePointData, so fc 6 picks index 2. The list overload of
     * drawPointData always uses index 0.
     */
    private final String[] colors = {"#000E18", "#000E18", "#FF0400", "#0096FF"};
    private final float[] penWidths = {0, 0, 1, 2};
    /**
     * Set by the list overload of drawPointData and handed back unchanged through
     * generateImageSuccess.
     */
    private String ocrKey;
    /**
     * Taken from the downloaded image even when the background is transparent, and passed to every
     * drawPoint call.
     */
    private int pageBgWidth;
    private int pageBgHeight;
    /**
     * Bounding box of the drawn points, filled only by the list overload of drawPointData and read
     * by generateImage to crop.
     */
    private Point maxPoint;
    private Point minPoint;
    /**
     * Remembers whether onShowEmpty(true) was the last report, so the callback fires only when the
     * state changes.
     */
    private boolean showEmpty;

    /**
     * initDraw() runs once with no size. Each later layout change re-inits at the view's size and
     * restarts drawing from id 0.
     */
    public StrokeView(Context context) {
        super(context);
        drawView = new DrawView(context);
        drawView.initDraw();
        drawView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Set before startDraw so its layout gate passes on the first layout.
                layoutSuccess = true;
                // Skips sizing when the layout is still zero in either dimension.
                if (getWidth() > 0 && getHeight() > 0) {
                    drawView.initDraw(getWidth(), getHeight());
                }
                startDraw(0);
            }
        });
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(drawView, layoutParams);
    }

    /**
     * Draws a caller-supplied list synchronously on the calling thread, all in colors[0], and
     * records the bounding box for generateImage. It does not touch lastId or the database, and it
     * stops early once breakCycle is set.
     */
    public void drawPointData(ArrayList<PointDataEntity> pointDataList, String key) {
        this.ocrKey = key;
        // Starting min at Integer.MAX_VALUE lets the first counted point replace it. If no point
        // is counted, min stays at MAX and max at 0, so generateImage sees a negative width and
        // skips cropping.
        minPoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        maxPoint = new Point(0, 0);
        for (int i = 0; i < pointDataList.size(); i++) {
            if (breakCycle) {
                break;
            }
            PointDataEntity pointDataEntity = pointDataList.get(i);
            // Points with ei 0 are skipped entirely and do not become lastDrawPoint.
            if (pointDataEntity.ei == 0) {
                continue;
            }
            // A jump of more than 10 units from the previous point starts a new stroke
            if (lastDrawPoint != null) {
                // With the previous point at (0,0), a point at (6,8) is exactly 10 away and
                // continues the stroke, while (7,8), about 10.6 away, starts a new one.
                double distance = Math.sqrt(Math.pow(pointDataEntity.x - lastDrawPoint.x, 2) + Math.pow(pointDataEntity.y - lastDrawPoint.y, 2));
                if (distance > 10) {
                    pointDataEntity.si = 0;
                }
            } else {
                pointDataEntity.si = 0;
            }
            lastDrawPoint = pointDataEntity;
            Point point = drawView.drawPoint(userName, pointDataEntity, ColorUtils.string2Int(colors[0]), penWidth + penWidths[pointDataEntity.tk % penWidths.length], pageBg, false, pageBgWidth, pageBgHeight, transparentBackground);
            // Only points with positive raw x and y and a non-null returned Point extend the box.
            // The box uses the returned coordinates, not the raw ones.
            if (pointDataEntity.x > 0 && pointDataEntity.y > 0 && point != null) {
                minPoint.x = Math.min(minPoint.x, point.x);
                minPoint.y = Math.min(minPoint.y, point.y);
                maxPoint.x = Math.max(maxPoint.x, point.x);
                maxPoint.y = Math.max(maxPoint.y, point.y);
            }
        }
        if (drawSuccessCallBack != null) {
            drawSuccessCallBack.drawSuccess();
        }
    }

    /**
     * Main entry for showing a page. The parameters are kept so setPenWidth and
     * forceReloadPointData can replay this call. Drawing resumes only through startDraw, once the
     * image callback sets downloadSuccess.
     */
    public void drawPointData(String token, String userId, String userName, long pageId, int pageTypeInt, String pageType, String bgUrl, String downloadUrl, int isQueryHistory, boolean transparentBackground) {
        Log.d("smart_pen_draw", "drawPointData");
        this.token = token;
        this.userId = userId;
        this.userName = userName;
        this.pageId = pageId;
        this.pageTypeInt = pageTypeInt;
        this.pageType = pageType;
        this.pageBgpUrl = bgUrl;
        this.downloadUrl = downloadUrl;
        this.isQueryHistory = isQueryHistory;
        this.transparentBackground = transparentBackground;
        showEmpty = false;
        if (showEmptyCallback != null) {
            showEmptyCallback.onShowEmpty(false);
        }
        // Stops update events from triggering queries while the page is switched; startDraw
        // registers again.
        unSubscribeReceivedPointData();
        // Makes a draw loop already in progress stop before its next point; startDraw clears the
        // flag again.
        breakCycle = true;
        drawView.clearData();
        this.pageBg = null;
        queryPointData();
        JZNetworkSingleton.getInstance().downloadPicture(getImageUrl(), new NetworkImageListener() {
            @Override
            public void downloadImageCallback(String imageUrl, Bitmap image) {
                // A callback whose URL no longer equals getImageUrl(), such as one for an earlier
                // page or for a URL since replaced by queryPointData, is ignored.
                if (!imageUrl.equals(getImageUrl())) {
                    return;
                }
                // Set even when image is null, so drawing proceeds without a background.
                downloadSuccess = true;
                if (image != null) {
                    pageBgWidth = image.getWidth();
                    pageBgHeight = image.getHeight();
                    // With a transparent background the size is still recorded, but pageBg stays
                    // null.
                    if (!transparentBackground) {
                        pageBg = image;
                    }
                }
                startDraw(0);
            }
        });
    }

    /**
     * Returns the replacement URL registered for the current background URL, if one exists.
     * Otherwise it returns pageBgpUrl as is, which may be null or empty.
     */
    private String getImageUrl() {
        if (pageBgpUrl != null && pageBgpUrl.length() > 0 && replaceImageUrls.containsKey(pageBgpUrl)) {
            return replaceImageUrls.get(pageBgpUrl);
        }
        return pageBgpUrl;
    }

    /**
     * Once a page has been shown (token set), a new width redraws the whole page through
     * drawPointData. Before that it only stores the width.
     */
    public void setPenWidth(float penWidth) {
        this.penWidth = penWidth;
        if (token != null) {
            drawPointData(token, userId, userName, pageId, pageTypeInt, pageType, pageBgpUrl, downloadUrl, isQueryHistory, transparentBackground);
        }
    }

    /**
     * Does nothing until both layout and image download have happened. It clears the canvas and
     * moves the cursor to startId, then draws a blank entity with the sixth argument true, unlike
     * the point draws, which pass false. Finally it subscribes, which queries rows after startId.
     */
    private void startDraw(long startId) {
        if (!layoutSuccess) {
            return;
        }
        if (!downloadSuccess) {
            return;
        }
        drawView.clearData();
        lastId = startId;
        breakCycle = false;
        PointDataEntity pointDataEntity = new PointDataEntity();
        lastDrawPoint = pointDataEntity;
        drawView.drawPoint(userName, pointDataEntity, Color.BLACK, penWidth, pageBg, true, pageBgWidth, pageBgHeight, transparentBackground);
        subscribeReceivedPointData();
    }

    /**
     * Maps a page's background URL to allPicUrl plus "?t=" and allPicTime from a network response.
     * Entries persist for the view's lifetime, so a later drawPointData with the same background
     * URL downloads the replacement directly.
     */
    private final Map<String, String> replaceImageUrls = new HashMap<>();

    /**
     * Unregisters first because EventBus throws if the same subscriber is registered twice. The
     * initial pass then runs on an io thread as an isInit pass.
     */
    private void subscribeReceivedPointData() {
        unSubscribeReceivedPointData();
        EventBus.getDefault().register(this);
        Observable.just(1).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Throwable {
                queryUpdatePointData(true);
            }
        });
    }

    /**
     * ASYNC mode runs this on an EventBus background thread. The key is pageId + "_" +
     * pageTypeInt, for example "42_3" for page 42 of type 3; events for other pages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPointDataUpdateEvent(PointDataUpdateEvent event) {
        LogUtils.file("smart_pen_receive", "接收笔迹通知 id = " + event.id);
        String key = pageId + "_" + pageTypeInt;
        if (event.key.equals(key)) {
            queryUpdatePointData(false);
        }
    }

    private void unSubscribeReceivedPointData() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the rows after lastId for this user, page and type, updates the empty state, and draws
     * each row with its own color and width. It then advances lastId. isInit marks a first pass:
     * it forces the first row to start a stroke and reports drawSuccess at the end.
     */
    private void queryUpdatePointData(boolean isInit) {
        Log.d("smart_pen_draw", "queryUpdatePointData");
        if (!layoutSuccess) {
            return;
        }
        if (!downloadSuccess) {
            return;
        }
        // Keeps queries from overlapping. A call made while a draw is running returns at once
        // without querying; the running draw then queries again for it.
        synchronized (this) {
            if (isDrawing) {
                drawAgain = true;
                return;
            }
            isDrawing = true;
        }
        LogUtils.file("smart_pen_receive", "查询更新笔迹");
        List<PointDataEntity> pointDataEntityList = DataBaseSingleton.getInstance().pointDataDao.queryUpdatePointDataById(userId, pageId, pageTypeInt, lastId);
        LogUtils.file("smart_pen_receive", "开始绘制笔迹");
        // Reported empty only when a query from the very start (lastId 0) finds nothing.
        if (lastId == 0 && pointDataEntityList.size() == 0 && !showEmpty) {
            showEmpty = true;
            if (showEmptyCallback != null) {
                showEmptyCallback.onShowEmpty(true);
            }
        }
        // Clears the empty state as soon as any rows arrive later.
        if (showEmpty && pointDataEntityList.size() > 0) {
            showEmpty = false;
            if (showEmptyCallback != null) {
                showEmptyCallback.onShowEmpty(false);
            }
        }
        // Keeps the first row of an initial pass from joining the blank point drawn by startDraw.
        if (pointDataEntityList.size() > 0 && isInit) {
            pointDataEntityList.get(0).si = 0;
        }
        for (int i = 0; i < pointDataEntityList.size(); i++) {
            if (breakCycle) {
                break;
            }
            PointDataEntity pointDataEntity = pointDataEntityList.get(i);
            if (pointDataEntity.ei == 0) {
                continue;
            }
            // A jump of more than 10 units from the previous point starts a new stroke
            if (lastDrawPoint != null) {
                double distance = Math.sqrt(Math.pow(pointDataEntity.x - lastDrawPoint.x, 2) + Math.pow(pointDataEntity.y - lastDrawPoint.y, 2));
                if (distance > 10) {
                    pointDataEntity.si = 0;
                }
            } else {
                pointDataEntity.si = 0;
            }
            lastDrawPoint = pointDataEntity;
            drawView.drawPoint(userName, pointDataEntity, ColorUtils.string2Int(colors[pointDataEntity.fc % colors.length]), penWidth + penWidths[pointDataEntity.tk % penWidths.length], pageBg, false, pageBgWidth, pageBgHeight, transparentBackground);
        }
        // With returned rows ids 101 to 150, the next query uses 150 as its cursor.
        if (pointDataEntityList.size() > 0) {
            lastId = pointDataEntityList.get(pointDataEntityList.size() - 1).id;
        }
        boolean again;
        // Clearing isDrawing and reading drawAgain in one locked block means a request that
        // arrived during the draw is either seen here or starts its own pass.
        synchronized (this) {
            isDrawing = false;
            again = drawAgain;
            drawAgain = false;
        }
        // Cleared so the next pass is not cut short by a stop request meant for this one.
        breakCycle = false;
        LogUtils.file("smart_pen_receive", "结束绘制笔迹");
        if (isInit && drawSuccessCallBack != null) {
            drawSuccessCallBack.drawSuccess();
        }
        // Runs once more on an io thread as a non-initial pass, to draw rows that arrived while
        // this pass was drawing.
        if (again) {
            Schedulers.io().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    queryUpdatePointData(false);
                }
            });
        }
    }

    /**
     * On an io thread, deletes the synced rows and the download timestamp for the given page. It
     * then refetches through queryPointData, which uses the stored fields rather than these
     * arguments.
     */
    public void emptyPointData(String userId, long pageId, int pageTypeInt, String pageType) {
        Observable.just(1).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Throwable {
                DataBaseSingleton.getInstance().pointDataDao.deletePointData(userId, pageId, pageTypeInt, true);
                DataBaseSingleton.getInstance().pointDataDao.deleteDownloadTimeStamp(userId, pageId, pageType);
                queryPointData();
            }
        });
    }

    /**
     * Saves DrawView's bitmap as a JPEG named by the current millisecond time in the app's
     * external cache. The callback fires only when the save succeeds.
     */
    public void generateImage() {
        String pictureDir = PathUtils.getExternalAppCachePath();
        String path = pictureDir + "/" + new Date().getTime() + ".jpeg";
        Bitmap bitmap = drawView.bitmap;
        if (minPoint != null && maxPoint != null) {
            // For example, with minPoint.y 120 and maxPoint.y 400, the crop starts at 70 and is
            // 380 high, covering 70 to 450, or less at the bitmap's bottom edge. It keeps the full
            // width. A single point or no points at all leaves w or h at 0 or below, and then the
            // whole bitmap is saved.
            int w = maxPoint.x - minPoint.x;
            int h = maxPoint.y - minPoint.y;
            if (w > 0 && h > 0) {
                int t = Math.max(0, minPoint.y - 50);
                bitmap = ImageUtils.clip(bitmap, 0, t, bitmap.getWidth(), Math.min(h + 100, bitmap.getHeight() - t));
            }
        }
        boolean success = ImageUtils.save(bitmap, path, Bitmap.CompressFormat.JPEG);
        Log.d("OCRPage = ", ImageUtils.getRotateDegree(path) + "");
        if (success && generateImageCallBack != null) {
            generateImageCallBack.generateImageSuccess(path, ocrKey);
        }
    }

    /**
     * Deletes synced rows, plus unsynced ones when includeUnSync is true, and the saved timestamp,
     * so the next fetch starts with no saved timestamp. It then reloads the page through
     * drawPointData from the io thread.
     */
    public void forceReloadPointData(boolean includeUnSync) {
        Observable.just(1).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Throwable {
                        DataBaseSingleton.getInstance().pointDataDao.deletePointData(userId, pageId, pageTypeInt, true);
                        if (includeUnSync) {
                            DataBaseSingleton.getInstance().pointDataDao.deletePointData(userId, pageId, pageTypeInt, false);
                        }
                        DataBaseSingleton.getInstance().pointDataDao.deleteDownloadTimeStamp(userId, pageId, pageType);
                        drawPointData(token, userId, userName, pageId, pageTypeInt, pageType, pageBgpUrl, downloadUrl, isQueryHistory, transparentBackground);
                    }
                });
    }

    /**
     * On an io thread, asks the network for this page's strokes. getLastTimeStamp supplies the
     * saved timestamps, and requestSuccess stores the returned strokes and new timestamps. It
     * redraws only when the response still matches the current page.
     */
    private void queryPointData() {
        Observable.just(1).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Throwable {
                JZNetworkSingleton.getInstance().queryPointData(downloadUrl, token, pageId, pageType, userId, isQueryHistory, new NetworkDownloadResultListener() {
                    @Override
                    public void requestSuccess(final StrokesResultData strokesResultData, HashMap<String, String> lastTimeStamp) {
                        // Observable.timer emits on RxJava's computation scheduler, so
                        // requestSuccess reaches the callback about 500 ms later on that thread.
                        Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Throwable {
                                if (requestCallBack != null) {
                                    requestCallBack.requestSuccess();
                                }
                            }
                        });
                        // Begins with the timestamps sent in the request; each is replaced only
                        // when that side returned strokes.
                        String studentLastTimeStamp = lastTimeStamp.get("studentLastTimeStamp");
                        String teacherLastTimeStamp = lastTimeStamp.get("teacherLastTimeStamp");
                        long firstId = 0;
                        if (strokesResultData.data != null) {
                            ArrayList<PointDataEntity> pointDataEntityList = new ArrayList<>();
                            if (strokesResultData.data.studentStrokes != null && strokesResultData.data.studentStrokes.size() > 0) {
                                for (PointDataEntity pointDataEntity : strokesResultData.data.studentStrokes) {
                                    pointDataEntity.sync = true;
                                    pointDataEntity.sync2 = true;
                                    pointDataEntity.userId = strokesResultData.userId;
                                    pointDataEntity.sid = "1";
                                    pointDataEntityList.add(pointDataEntity);
                                }
                                // The next fetch starts just past the last stroke; a last ts of
                                // 1700 is stored as "1701".
                                studentLastTimeStamp = String.valueOf(strokesResultData.data.studentStrokes.get(strokesResultData.data.studentStrokes.size() - 1).ts + 1);
                                firstId = strokesResultData.data.studentStrokes.get(0).id;
                            }
                            if (strokesResultData.data.teacherStrokes != null && strokesResultData.data.teacherStrokes.size() > 0) {
                                for (PointDataEntity pointDataEntity : strokesResultData.data.teacherStrokes) {
                                    pointDataEntity.sync = true;
                                    pointDataEntity.sync2 = true;
                                    // Teacher rows get an empty userId and the response's userId
                                    // as sid, while student rows keep the response's userId with
                                    // sid "1".
                                    pointDataEntity.userId = "";
                                    pointDataEntity.sid = strokesResultData.userId;
                                    pointDataEntityList.add(pointDataEntity);
                                }
                                teacherLastTimeStamp = String.valueOf(strokesResultData.data.teacherStrokes.get(strokesResultData.data.teacherStrokes.size() - 1).ts + 1);
                                // firstId becomes the smaller of the two lists' first ids.
                                firstId = Math.min(firstId, strokesResultData.data.teacherStrokes.get(0).id);

                            }
                            QueryTimeStampEntity queryTimeStampEntity = new QueryTimeStampEntity();
                            queryTimeStampEntity.userId = strokesResultData.userId;
                            queryTimeStampEntity.pageId = strokesResultData.pageId;
                            queryTimeStampEntity.paperType = strokesResultData.pageType;
                            queryTimeStampEntity.studentLastTimeStamp = studentLastTimeStamp;
                            queryTimeStampEntity.teacherLastTimeStamp = teacherLastTimeStamp;
                            // The timestamp row is inserted before the points.
                            DataBaseSingleton.getInstance().pointDataDao.insertQueryTimeStamp(queryTimeStampEntity);
                            DataBaseSingleton.getInstance().insertPointData(pointDataEntityList);
                            // A response for a page the user has since left is still stored but
                            // not drawn.
                            if (strokesResultData.userId.equals(userId) && strokesResultData.pageId == pageId && strokesResultData.pageType.equals(pageType)) {
                                if (pointDataEntityList.size() > 0 && layoutSuccess && downloadSuccess) {
                                    // A firstId of 500 sets the cursor to 499 before the initial
                                    // pass.
                                    lastId = firstId - 1;
                                    queryUpdatePointData(true);
                                }
                                if (strokesResultData.data.strokeFileDomain != null && strokesResultData.data.strokeFileDomain.allPicUrl != null && strokesResultData.data.strokeFileDomain.allPicUrl.length() > 0) {
                                    // The replacement is keyed by the current background URL, so
                                    // getImageUrl now returns it and the first download's callback
                                    // is dropped.
                                    replaceImageUrls.put(pageBgpUrl, strokesResultData.data.strokeFileDomain.allPicUrl + "?t=" + strokesResultData.data.strokeFileDomain.allPicTime);
                                    JZNetworkSingleton.getInstance().downloadPicture(getImageUrl(), new NetworkImageListener() {
                                        @Override
                                        public void downloadImageCallback(String imageUrl, Bitmap image) {
                                            if (!imageUrl.equals(getImageUrl())) {
                                                return;
                                            }
                                            downloadSuccess = true;
                                            // With an opaque background, drawing restarts over the
                                            // new image from allPicLastId. With a transparent one,
                                            // nothing restarts here.
                                            if (!transparentBackground) {
                                                pageBg = image;
                                                startDraw(strokesResultData.data.strokeFileDomain.allPicLastId);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void requestFailure() {
                        Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Throwable {
                                if (requestCallBack != null) {
                                    requestCallBack.requestFailure();
                                }
                            }
                        });
                    }

                    @Override
                    public HashMap<String, String> getLastTimeStamp(String userId, Long pageId, String paperType) {
                        if (requestCallBack != null) {
                            requestCallBack.isRequesting();
                        }
                        // Also reports isRequesting to the callback. Each timestamp is null when
                        // no row has been saved for this page.
                        QueryTimeStampEntity queryTimeStampEntity = DataBaseSingleton.getInstance().pointDataDao.queryDownloadTimeStamp(userId, pageId, paperType);
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("studentLastTimeStamp", queryTimeStampEntity == null ? null : queryTimeStampEntity.studentLastTimeStamp);
                        hashMap.put("teacherLastTimeStamp", queryTimeStampEntity == null ? null : queryTimeStampEntity.teacherLastTimeStamp);
                        return hashMap;
                    }
                });
            }
        });
    }

    /**
     * Registering on attach also runs an initial query pass, which returns at once until layout
     * and image download have both happened.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        subscribeReceivedPointData();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the superclass detaches, so no update event queries a detached view.
        unSubscribeReceivedPointData();
        super.onDetachedFromWindow();
    }

    /**
     * drawSuccess comes from the end of an initial database pass, or from the list overload of
     * drawPointData on the calling thread.
     */
    public DrawSuccessCallBack drawSuccessCallBack;

    public interface DrawSuccessCallBack {
        void drawSuccess();
    }

    /**
     * Receives the saved JPEG path and the ocrKey from the list overload of drawPointData.
     */
    public GenerateImageCallBack generateImageCallBack;

    public interface GenerateImageCallBack {
        void generateImageSuccess(String path, String key);
    }

    /**
     * isRequesting fires while the timestamps are read; success and failure each arrive about 500
     * ms after the response.
     */
    public RequestCallBack requestCallBack;

    public interface RequestCallBack {
        void requestSuccess();

        void isRequesting();

        void requestFailure();
    }

    public ShowEmptyCallback showEmptyCallback;

    public interface ShowEmptyCallback {
        /**
         * show is true when a query from the start finds no rows, and false on drawPointData or
         * when rows later arrive.
         */
        void onShowEmpty(Boolean show);
    }
}
