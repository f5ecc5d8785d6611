// Stand-in for the ArcSoft face SDK (not served): an engine that finds the face in a frame, tells
// its turn and liveness, makes features and compares them, all from the pixels (FacePixels). Online
// activation answers as a licence server that refuses: every key fails; bad input answers with an
// error code.
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import java.util.ArrayList;
import java.util.List;

public class FaceEngine {
    public static final int CP_PAF_BGR24 = 513;
    public static final int CP_PAF_NV21 = 2050;
    public static final int ASF_FACE_DETECT = 1;
    public static final int ASF_FACE_RECOGNITION = 4;
    public static final int ASF_GENDER = 16;
    public static final int ASF_FACE3DANGLE = 32;
    public static final int ASF_LIVENESS = 128;
    public static final int ASF_IR_LIVENESS = 1024;

    private int mask;
    private int scale;
    private float rgbThreshold = 0.5f, irThreshold = 0.7f;
    private final List<Face3DAngle> angles = new ArrayList<>();
    private final List<LivenessInfo> liveness = new ArrayList<>();
    private final List<LivenessInfo> irLiveness = new ArrayList<>();

    public static int activeOnline(Context context, String appId, String sdkKey) {
        return ErrorInfo.MERR_ASF_ACTIVATION_FAIL;
    }

    /**
     * This stub only checks mode and orient for null, while the ArcSoft SDK uses them to choose
     * video or image detection and which face orientations to search.
     */
    public int init(Context context, DetectMode mode, DetectFaceOrientPriority orient, int scale, int maxFaceNum, int combinedMask) {
        if (context == null || mode == null || orient == null || scale < 2 || scale > 32 || maxFaceNum < 1 || combinedMask == 0)
            return ErrorInfo.MERR_INVALID_PARAM;
        this.mask = combinedMask;
        this.scale = scale;
        return ErrorInfo.MOK;
    }

    public int unInit() {
        mask = 0;
        return ErrorInfo.MOK;
    }

    public int setLivenessParam(LivenessParam param) {
        if (param == null) return ErrorInfo.MERR_INVALID_PARAM;
        rgbThreshold = param.rgbThreshold;
        irThreshold = param.irThreshold;
        return ErrorInfo.MOK;
    }

    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        if ((mask & ASF_FACE_DETECT) == 0) return ErrorInfo.MERR_BAD_STATE;
        int[] luma = FacePixels.luma(data, width, height, format);
        if (luma == null || faceInfoList == null) return ErrorInfo.MERR_INVALID_PARAM;
        // At most one face is added here, whatever maxFaceNum allows, while the ArcSoft SDK
        // reports each face it finds up to maxFaceNum.
        int[] box = FacePixels.findFace(luma, width, height);
        // faces smaller than 1/scale of the frame's long side are not looked for
        if (box != null && (box[2] - box[0]) * scale >= Math.max(width, height))
            faceInfoList.add(new FaceInfo(new Rect(box[0], box[1], box[2], box[3])));
        return ErrorInfo.MOK;
    }

    public int process(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList, int combinedMask) {
        return process(data, width, height, format, faceInfoList, combinedMask, false);
    }

    public int processIr(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList, int combinedMask) {
        return process(data, width, height, format, faceInfoList, combinedMask, true);
    }

    private int process(byte[] data, int width, int height, int format, List<FaceInfo> faces, int combinedMask, boolean ir) {
        if (mask == 0) return ErrorInfo.MERR_BAD_STATE;
        int allowed = ir ? ASF_IR_LIVENESS : (ASF_GENDER | ASF_FACE3DANGLE | ASF_LIVENESS);
        int[] luma = FacePixels.luma(data, width, height, format);
        if (combinedMask == 0 || (combinedMask & ~allowed) != 0 || (combinedMask & ~mask) != 0
                || faces == null || faces.isEmpty() || luma == null)
            return ErrorInfo.MERR_INVALID_PARAM;
        if (ir) irLiveness.clear();
        else {
            angles.clear();
            liveness.clear();
        }
        for (FaceInfo face : faces) {
            Rect r = face.getRect();
            int[] box = {r.left, r.top, r.right, r.bottom};
            if ((combinedMask & ASF_FACE3DANGLE) != 0) {
                float[] a = FacePixels.angles(luma, width, box);
                angles.add(new Face3DAngle(a[0], a[1], a[2]));
            }
            if ((combinedMask & (ASF_LIVENESS | ASF_IR_LIVENESS)) != 0) {
                boolean alive = FacePixels.liveness(luma, width, box) >= (ir ? irThreshold : rgbThreshold);
                (ir ? irLiveness : liveness).add(new LivenessInfo(alive ? LivenessInfo.ALIVE : LivenessInfo.NOT_ALIVE));
            }
        }
        return ErrorInfo.MOK;
    }

    public int getFace3DAngle(List<Face3DAngle> out) {
        return copy(angles, out);
    }

    public int getLiveness(List<LivenessInfo> out) {
        return copy(liveness, out);
    }

    public int getIrLiveness(List<LivenessInfo> out) {
        return copy(irLiveness, out);
    }

    private <T> int copy(List<T> from, List<T> out) {
        if (mask == 0) return ErrorInfo.MERR_BAD_STATE;
        if (out == null) return ErrorInfo.MERR_INVALID_PARAM;
        out.addAll(from);
        return ErrorInfo.MOK;
    }

    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo, FaceFeature feature) {
        if ((mask & ASF_FACE_RECOGNITION) == 0) return ErrorInfo.MERR_BAD_STATE;
        int[] luma = FacePixels.luma(data, width, height, format);
        if (luma == null || faceInfo == null || feature == null) return ErrorInfo.MERR_INVALID_PARAM;
        Rect r = faceInfo.getRect();
        feature.setFeatureData(FacePixels.feature(luma, width, new int[]{r.left, r.top, r.right, r.bottom}));
        return ErrorInfo.MOK;
    }

    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar similar) {
        if ((mask & ASF_FACE_RECOGNITION) == 0) return ErrorInfo.MERR_BAD_STATE;
        if (feature1 == null || feature2 == null || similar == null
                || feature1.getFeatureData() == null || feature2.getFeatureData() == null)
            return ErrorInfo.MERR_INVALID_PARAM;
        similar.score = FacePixels.similarity(feature1.getFeatureData(), feature2.getFeatureData());
        return ErrorInfo.MOK;
    }
}
