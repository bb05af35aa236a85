/*
 * The native "hsv" library of yo.lib.skyeraser.cv.ColorKiller: it keeps the thresholds it is sent
 * and computes the erased region, with the same colour test and region as its Java twin
 * ColorUtils. Bitmap pixels are read and written by calling Bitmap.getPixels/setPixels.
 */
#include <jni.h>
#include <stdlib.h>

/* Below this saturation (0..255) or value (0..1) a colour is grey or dark: its hue is not compared. */
static float sat_threshold = 50, val_threshold = 0.2f, tex_threshold = 63.75f;
static int composite_threshold = 50;
/* The picked colour's box: when set, it alone decides. */
static int has_box;
static float box_min[3], box_max[3];

static void to_hsv(jint argb, int *out) {
    int r = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;
    int max = r > g ? (r > b ? r : b) : (g > b ? g : b);
    int min = r < g ? (r < b ? r : b) : (g < b ? g : b);
    int d = max - min, h = 0;
    if (d != 0) {
        h = max == r ? 60 * (g - b) / d : max == g ? 120 + 60 * (b - r) / d : 240 + 60 * (r - g) / d;
        if (h < 0) h += 360;
    }
    out[0] = h;
    out[1] = max == 0 ? 0 : 255 * d / max;
    out[2] = max;
}

/* The tolerance left after the distance of a from b (see ColorUtils.hsvDistance), or the box test. */
static int matches(const int *a, const int *b) {
    if (has_box) {
        return a[0] >= box_min[0] && a[0] <= box_max[0] && a[1] / 255.0f >= box_min[1]
            && a[1] / 255.0f <= box_max[1] && a[2] / 255.0f >= box_min[2] && a[2] / 255.0f <= box_max[2];
    }
    int hueless = a[1] < sat_threshold || b[1] < sat_threshold || a[2] < val_threshold * 255 || b[2] < val_threshold * 255;
    int dh = abs(a[0] - b[0]);
    if (dh > 180) dh = 360 - dh;
    int d = abs(a[1] - b[1]) + abs(a[2] - b[2]) + (hueless ? 0 : 2 * dh);
    return tex_threshold - d > 0;
}

static int bitmap_int(JNIEnv *env, jobject bitmap, const char *name) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), name, "()I");
    return (*env)->CallIntMethod(env, bitmap, m);
}

/* getPixels or setPixels of the whole w x h bitmap into or from a. */
static void pixels(JNIEnv *env, jobject bitmap, const char *name, jintArray a, int w, int h) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), name, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, m, a, 0, w, 0, 0, w, h);
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_updateThresholdValues(JNIEnv *env, jobject self,
        jfloat sat, jfloat val, jfloat tex) {
    sat_threshold = sat;
    val_threshold = val;
    tex_threshold = tex;
}

/* A new composite threshold comes with fresh thresholds: the picked colour's box is dropped. */
JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_updateCompositeThreshold(JNIEnv *env, jobject self,
        jint threshold) {
    composite_threshold = threshold;
    has_box = 0;
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_updateHSVThresholds(JNIEnv *env, jobject self,
        jfloat min_h, jfloat max_h, jfloat min_s, jfloat max_s, jfloat min_v, jfloat max_v) {
    box_min[0] = min_h; box_max[0] = max_h;
    box_min[1] = min_s; box_max[1] = max_s;
    box_min[2] = min_v; box_max[2] = max_v;
    has_box = 1;
}

/*
 * Writes into result (source's size, blank) the source pixels to erase: the region of matching
 * pixels joined to (col, row) by 4-neighbours within radius of it; where the mask (source's size,
 * may be null) is not transparent, pixels are neither erased nor crossed.
 */
JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_processHsv(JNIEnv *env, jobject self,
        jobject source, jobject result, jobject mask, jint row, jint col, jint radius) {
    int w = bitmap_int(env, source, "getWidth"), h = bitmap_int(env, source, "getHeight"), n = w * h;
    jintArray array = (*env)->NewIntArray(env, n);
    jint *src = malloc(n * sizeof(jint)), *kept = calloc(n, sizeof(jint)), *out = calloc(n, sizeof(jint));
    int *stack = malloc(n * sizeof(int)), top = 0, seed[3], hsv[3];
    char *seen = calloc(n, 1);
    pixels(env, source, "getPixels", array, w, h);
    (*env)->GetIntArrayRegion(env, array, 0, n, src);
    if (mask != NULL && !(*env)->ExceptionCheck(env)) {
        pixels(env, mask, "getPixels", array, w, h);
        (*env)->GetIntArrayRegion(env, array, 0, n, kept);
    }
    if (!(*env)->ExceptionCheck(env)) {
        to_hsv(src[row * w + col], seed);
        stack[top++] = row * w + col;
        seen[row * w + col] = 1;
        while (top > 0) {
            int i = stack[--top], x = i % w, y = i / w, k;
            to_hsv(src[i], hsv);
            if (((unsigned) kept[i] >> 24) != 0 || !matches(hsv, seed)) continue;
            out[i] = src[i];
            for (k = 0; k < 4; k++) {
                int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0), ny = y + (k == 2 ? 1 : k == 3 ? -1 : 0);
                int dx = nx - col, dy = ny - row;
                if (nx >= 0 && ny >= 0 && nx < w && ny < h && dx * dx + dy * dy <= radius * radius && !seen[ny * w + nx]) {
                    seen[ny * w + nx] = 1;
                    stack[top++] = ny * w + nx;
                }
            }
        }
        (*env)->SetIntArrayRegion(env, array, 0, n, out);
        pixels(env, result, "setPixels", array, w, h);
    }
    free(src); free(kept); free(out); free(stack); free(seen);
}
