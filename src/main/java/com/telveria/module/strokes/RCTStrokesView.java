/*
 * Renders handwriting for one page into a child DrawView centered in this layout. setPageInfo sets
 * the page filter and starts a full reload, which clears the canvas and then, on an io thread,
 * replays recorded files line by line followed by the points the pen singleton has collected.
 * drawPointData draws incoming points but does nothing while isReadFile marks a reload in
 * progress. Points are drawn only when page id, paper type and the sid and userId filters match,
 * and points carrying an sid longer than one character get the correcting color. Per-file line
 * offsets in lastDrawIndex let reloadUpdateStrokes continue files from where the last pass
 * stopped.
 */
package com.telveria.module.strokes;

import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bbb.bpen.model.PointData;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.telveria.module.pen.PenPointData;
import com.telveria.module.pen.RCTBPenSingleton;
import com.telveria.module.strokes.view.DrawView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RCTStrokesView extends RelativeLayout {
    private int strokesColor = Color.BLACK;
    private int correctingColor = Color.RED;
    private int paperType = 0;
    private long pageId = 0;
    private ReadableArray files = null;
    private ReadableMap pageInfo = null;
    private int width = 0;
    private int height = 0;
    private float penwidth = 1f;
    /**
     * Set while a reload runs; it blocks drawPointData and is part of the file loop's condition,
     * so clearing it stops reading.
     */
    private boolean isReadFile = false;
    /**
     * Timestamp of the last point read from a file marked isBind; the singleton replay skips
     * points at or before it so they are not drawn twice.
     */
    private long lastTimeStamp = 0;
    /**
     * Keyed by a file's position in files, as a string, holding how many of its lines were
     * consumed; reloadStrokes clears it and reloadUpdateStrokes keeps it.
     */
    private HashMap<String, Long> lastDrawIndex = new HashMap<>();
    DrawView drawView;
    ReactApplicationContext context;
    private Disposable disposable;
    private String sid;
    private String userId;

    RCTStrokesView(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        drawView = new DrawView(context);
        drawView.initDraw();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.addView(drawView, layoutParams);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a reload still in progress so its file loop ends once the view leaves the window.
        cancelDisposable();
    }

    Observable<String> observable() {
        // defer runs this body anew on each subscription, so every reload reads the current files,
        // filters and offsets at that moment.
        return Observable.defer(new Supplier<ObservableSource<? extends String>>() {
            @Override
            public ObservableSource<? extends String> get() throws Throwable {
               // Files are replayed first and in order; each one's index is the key for its saved
               // offset.
               if(files !=null){
                   for(int i=0;i<files.size();i++) {
                       readStrokesFile(files.getMap(i), i);
                   }
               }
                // A newer reload disposed this run (interrupting its thread) and draws the page.
                if (Thread.currentThread().isInterrupted()) {
                    return Observable.empty();
                }
                // Skip points until the first stroke start is seen
                boolean isPageBack=true;
                // totalPointData is walked as a list of batches: isStart resets per batch, while
                // isPageBack carries across batches, so drawing begins at the first matching
                // stroke start anywhere.
                for(List<PenPointData>  item : RCTBPenSingleton.getInstance().totalPointData){
                    boolean isStart=false;
                    for(PenPointData itemPoint : item){
                        boolean isSid=true;
                        // The sid test applies only when either side has an sid longer than one
                        // character; the point's sid must then equal this view's sid or userId.
                        // With view sid "ab" and userId "u1", a point with null sid fails and one
                        // with sid "u1" passes.
                        if((itemPoint.sid!=null && itemPoint.sid.length()>1) || (sid!=null && sid.length()>1)){
                            isSid= Objects.equals(itemPoint.sid, sid) || Objects.equals
                                    (itemPoint.sid, userId);
                        }
                        boolean isUserId=true;
                        // The userId test applies when either side is non-empty and then needs
                        // equality; with view userId "u1", a point with null userId is excluded.
                        if((itemPoint.userId!=null && itemPoint.userId.length()>0) || (userId!=null && userId.length()>0)){
                            isUserId= Objects.equals(itemPoint.userId, userId);
                        }
                        PointData pointItem=itemPoint.originalPoint;

                        if( pointItem.getPage_id()==pageId && pointItem.getPaper_type()==paperType && itemPoint.ts>lastTimeStamp &&
                         isSid && isUserId){
                            if(isPageBack && pointItem.isStroke_start()){
                                isPageBack=false;
                            }
                            // Stroke-end points are not drawn; they only set isStart so the next
                            // drawn point begins a new stroke instead of joining the previous
                            // line.
                            if(!isPageBack && !pointItem.isStroke_end()){
                                if(isStart) {
                                    pointItem.setStroke_start(true);
                                }
                                int pencolor=strokesColor;
                                if(itemPoint.sid!=null && itemPoint.sid.length()>1){
                                    pencolor=correctingColor;
                                }
                                drawView.drawBmpPoint(pointItem, pencolor, penwidth, width, height);
                            }
                            isStart=pointItem.isStroke_end();
                        }
                    }
                }
                // The emitted value is ignored; only completion matters, since onComplete
                // invalidates the view and clears isReadFile.
                return Observable.just("one");
            }
        });
    }

    /**
     * Clearing isReadFile lets live points draw again. Disposing interrupts a running file loop's
     * thread, which stops it at its next line even once a new reload sets isReadFile again.
     */
    private void cancelDisposable() {
        isReadFile = false;
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public void drawPointData(List<PenPointData> pointDatas) {
        // Points arriving during a reload are dropped here, not queued.
        if (!isReadFile) {
            boolean isStart=false;
            for (PenPointData item : pointDatas) {
                PointData pointItem = item.originalPoint;
                boolean isSid=true;
                // Same sid and userId filters as the replay in observable(), but without the
                // timestamp check.
                if((item.sid!=null && item.sid.length()>1) || (sid!=null && sid.length()>1)){
                    isSid= Objects.equals(item.sid, sid) || Objects.equals
                            (item.sid, userId);
                }
                boolean isUserId=true;
                if((item.userId!=null && item.userId.length()>0) || (userId!=null && userId.length()>0)){
                    isUserId= Objects.equals(item.userId, userId);
                }
                if (pointItem.getPage_id() == pageId && pointItem.getPaper_type() == paperType &&
                        isSid && isUserId) {
                    if (!pointItem.isStroke_end()) {
                        if(isStart) {
                            pointItem.setStroke_start(true);
                        }
                        int pencolor=strokesColor;
                        if(item.sid!=null && item.sid.length()>1){
                            pencolor=correctingColor;
                        }
                        drawView.drawBmpPoint(pointItem, pencolor, penwidth, width, height);
                    }else{
                        Log.d("onDraw ","drawData 笔画结束 ");
                    }
                    isStart=pointItem.isStroke_end();
                }

            }
        }
    }


    /**
     * Setting isReadFile before the task subscribes blocks live points at once; resetting offsets
     * and the timestamp makes every file read from its first line onto the cleared canvas.
     */
    public void reloadStrokes() {
        isReadFile = true;
        lastTimeStamp = 0;
        lastDrawIndex.clear();
        drawView.clearData();
        reloadStrokesTask();
    }

    /**
     * The canvas and offsets are kept, so each file resumes at its saved line.
     */
    public void reloadUpdateStrokes() {
        reloadStrokesTask();
    }

    private void reloadStrokesTask() {
        // Cancelling sets isReadFile to false and interrupts the old run; onSubscribe sets the
        // flag back to true for the new run.
        cancelDisposable();
        // The body runs on an io thread and its completion is delivered on the main thread.
        observable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
                isReadFile = true;
            }

            @Override
            public void onNext(String s) {
            }

            @Override
            public void onError(Throwable e) {
                // Ends the reload and lets live points draw again, for instance after a file entry
                // with an unparsable color.
                isReadFile = false;
            }

            @Override
            public void onComplete() {
                RCTStrokesView.this.postInvalidate();
                isReadFile = false;
            }
        });
    }

    private void readStrokesFile(ReadableMap item, int fileIndex) {
        String fileName = item.getString("path");
        // parseColor throws on an unknown color string; the exception leaves the whole deferred
        // run and reaches onError, so later files are not read.
        int pencolor = Color.parseColor(item.getString("color"));
        boolean isBind = false;
        // A bound file's point timestamps feed lastTimeStamp; a missing isBind key counts as
        // false.
        if (item.hasKey("isBind") && item.getBoolean("isBind")) {
            isBind = true;
        }
        File file = new File(fileName);
        drawFileContent(file, pencolor, fileIndex, isBind);
    }

    public void setStrokesColor(int strokesColor) {
        this.strokesColor = strokesColor;
    }

    public void setCorrectingColor(int correctingColor) {
        this.correctingColor = correctingColor;
    }

    public void setPageInfo(ReadableMap pageInfo) {
        this.pageInfo = pageInfo;
        // Without pageId the map is stored but no filter changes and no reload runs.
        if (pageInfo.hasKey("pageId")) {
            // The number is read as a double and truncated to a long.
            pageId = Double.valueOf(pageInfo.getDouble("pageId")).longValue();
            paperType = pageInfo.getInt("paperType");
            width = pageInfo.getInt("width");
            height = pageInfo.getInt("height");
            files = pageInfo.getArray("files");
            if(pageInfo.hasKey("sid")) {
                sid = pageInfo.getString("sid");
            }else{
                sid=null;
            }
            if(pageInfo.hasKey("userId")) {
                userId = pageInfo.getString("userId");
            }else{
                userId=null;
            }
            drawView.topHeight=pageInfo.getDouble("topHeight");
            drawView.statusBarHeight=pageInfo.getDouble("statusBarHeight");
            // Every pageInfo carrying pageId clears the canvas and redraws from scratch.
            reloadStrokes();
        }
    }

    private void drawFileContent(File file, int color, int fileIndex, boolean isBind) {
        try {
            InputStream instream = new FileInputStream(file);
            InputStreamReader inputreader = new InputStreamReader(instream, "UTF-8");
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line = "";
            long readLines = 0;
            // Line count up to the last successfully parsed line
            long drawnLines = 0;
            long lastIndex = 0;
            boolean isStart = false;
            float lastx = 0;
            float lasty = 0;
            // The saved offset for this file index, or 0 on its first read.
            if (lastDrawIndex.get(String.valueOf(fileIndex)) != null) {
                lastIndex = lastDrawIndex.get(String.valueOf(fileIndex));
            }
            //分行读取
            while (((line = buffreader.readLine()) != null) && isReadFile && !Thread.currentThread().isInterrupted()) {
                if (readLines++ >= lastIndex) {
                    try {
                        JSONObject jsonObject = new JSONObject(line);
                        PenPointData penItem = new PenPointData(jsonObject);
                        if (!penItem.originalPoint.isStroke_end()) {
                            // A point starts a new stroke after a stroke end or when it jumps more
                            // than 10 units on either axis from the previous point, which keeps
                            // distant points apart. lastx and lasty start at 0, so a first point
                            // at (50, 3) starts a stroke.
                            if(isStart || (Math.abs((penItem.x-lastx))>10 || Math.abs(penItem.y-lasty)>10)){
                                penItem.originalPoint.setStroke_start(true);
                            }
                            drawView.drawBmpPoint(penItem.originalPoint, color, penwidth, width, height);
                        }else{
                            Log.d("onDraw ","drawData 笔画结束 ");
                        }
                        isStart=penItem.originalPoint.isStroke_end();
                        lastx=penItem.x;
                        lasty=penItem.y;
                        if (isBind) {
                            lastTimeStamp = penItem.ts;
                        }
                        drawnLines = readLines;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            instream.close();
            // A cancelled read keeps the old offset, so its lines are drawn again later. A read
            // with no new parsed line keeps it too.
            if (isReadFile && !Thread.currentThread().isInterrupted()) {
                lastDrawIndex.put(String.valueOf(fileIndex), Math.max(drawnLines, lastIndex));
            }
        } catch (FileNotFoundException e) {
            // A missing file is logged and skipped with its offset unchanged, and the remaining
            // files are still read.
            Log.d("TestFile", "The File doesn't not exist.");
        } catch (IOException e) {
            Log.d("TestFile", e.getMessage());
        }
    }

}
