/*
 * STAND-IN for the piece detector, the native side of com.su.chesswizard.ml.NcnnModelManager.
 * The trained model and the ncnn runtime can't be had here, so this small library finds solid
 * rectangles of the fixed palette colours in stubs/README.md in the input tensor and returns one
 * ChessPiece each (class = palette index, centre and size in input pixels). It is not a detector.
 */
#include <jni.h>
#include <stdlib.h>

/* One colour per class 0..11, in the order of PieceType's values. */
static const int PALETTE[12][3] = {
    {128, 0, 0}, {255, 0, 0},     /* rooks:   black, white */
    {0, 128, 0}, {0, 255, 0},     /* knights */
    {0, 0, 128}, {0, 0, 255},     /* bishops */
    {128, 128, 0}, {255, 255, 0}, /* queens */
    {128, 0, 128}, {255, 0, 255}, /* kings */
    {0, 128, 128}, {0, 255, 255}, /* pawns */
};

/* Opens one model file through the given AssetManager; 0 when it exists. */
static int open_asset(JNIEnv *env, jobject assets, jstring path) {
    jclass cls = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, cls, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject stream = (*env)->CallObjectMethod(env, assets, open, path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jmethodID close = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "close", "()V");
    (*env)->CallVoidMethod(env, stream, close);
    (*env)->ExceptionClear(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_su_chesswizard_ml_NcnnModelManager_loadModelJNI(
        JNIEnv *env, jobject self, jobject assets, jstring paramPath, jstring binPath) {
    if (open_asset(env, assets, paramPath) != 0) return -1;
    if (open_asset(env, assets, binPath) != 0) return -2;
    return 0;
}

/* Palette index of pixel i of the planar RGB tensor, or -1. */
static int class_at(const jfloat *data, int plane, int i) {
    int r = (int) (data[i] * 255 + 0.5f), g = (int) (data[plane + i] * 255 + 0.5f),
        b = (int) (data[2 * plane + i] * 255 + 0.5f);
    for (int k = 0; k < 12; k++) {
        if (abs(r - PALETTE[k][0]) < 8 && abs(g - PALETTE[k][1]) < 8 && abs(b - PALETTE[k][2]) < 8) return k;
    }
    return -1;
}

JNIEXPORT jobjectArray JNICALL Java_com_su_chesswizard_ml_NcnnModelManager_runInferenceJNI(
        JNIEnv *env, jobject self, jfloatArray input, jintArray shape) {
    jint dims[4];
    (*env)->GetIntArrayRegion(env, shape, 0, 4, dims);
    int h = dims[2], w = dims[3], plane = w * h, count = 0;
    jfloat *data = (*env)->GetFloatArrayElements(env, input, NULL);
    unsigned char *seen = calloc(plane, 1);
    float (*found)[5] = malloc(sizeof(float[5]) * 64);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int k = seen[y * w + x] ? -1 : class_at(data, plane, y * w + x);
            if (k < 0) continue;
            /* A rectangle's top-left corner: it runs right and down while the colour holds. */
            int rw = 1, rh = 1;
            while (x + rw < w && class_at(data, plane, y * w + x + rw) == k) rw++;
            while (y + rh < h && class_at(data, plane, (y + rh) * w + x) == k) rh++;
            for (int yy = y; yy < y + rh; yy++) {
                for (int xx = x; xx < x + rw; xx++) seen[yy * w + xx] = 1;
            }
            if (count < 64) {
                float *f = found[count++];
                f[0] = k, f[1] = x + rw / 2.0f, f[2] = y + rh / 2.0f, f[3] = rw, f[4] = rh;
            }
        }
    }
    (*env)->ReleaseFloatArrayElements(env, input, data, JNI_ABORT);
    free(seen);
    jclass cls = (*env)->FindClass(env, "com/su/chesswizard/ml/ChessPiece");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(IFFFFFF)V");
    jobjectArray result = (*env)->NewObjectArray(env, count, cls, NULL);
    for (int i = 0; i < count; i++) {
        float *f = found[i];
        jobject piece = (*env)->NewObject(env, cls, init, (jint) f[0], 1.0f, f[1], f[2], f[3], f[4], 1.0f);
        (*env)->SetObjectArrayElement(env, result, i, piece);
        (*env)->DeleteLocalRef(env, piece);
    }
    free(found);
    return result;
}

JNIEXPORT void JNICALL Java_com_su_chesswizard_ml_NcnnModelManager_destroyModelJNI(JNIEnv *env, jobject self) {
}
