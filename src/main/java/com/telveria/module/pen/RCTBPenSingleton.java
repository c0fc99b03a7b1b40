/*
 * Keeps one process-wide instance that records every point list the pen manager delivers,
 * real-time or batch alike, in totalPointData. It also passes each list straight to the
 * RCTStrokesView to be drawn when one is set. A view set through setStrokesView sees only lists
 * that arrive afterwards; earlier ones are only stored.
 */
package com.telveria.module.pen;

import com.telveria.module.strokes.RCTStrokesView;

import java.util.ArrayList;
import java.util.List;

public class RCTBPenSingleton {
    private final static RCTBPenSingleton single = new RCTBPenSingleton();
    public List<List<PenPointData>> totalPointData = new ArrayList<>();
    private RCTStrokesView strokesView = null;

    private RCTBPenSingleton() {}

    public static RCTBPenSingleton getInstance() {
        return single;
    }

    public void setRealTimePointData(List<PenPointData> pointDatas) {
        totalPointData.add(pointDatas);

        if (strokesView != null) {
            strokesView.drawPointData(pointDatas);
        }
    }

    public void setBatchPointData(List<PenPointData> pointDatas) {
        totalPointData.add(pointDatas);

        if (strokesView != null) {
            strokesView.drawPointData(pointDatas);
        }
    }

    public RCTStrokesView getStrokesView() {
        return strokesView;
    }

    public void setStrokesView(RCTStrokesView _strokesView) {
        strokesView = _strokesView;
    }
}
