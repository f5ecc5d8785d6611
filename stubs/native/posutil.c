/*
 * Stand-in for the terminal's native peripheral libraries libposutil and libtps980posutil
 * (relays, lights, IR LED, camera power, RS485, Wiegand out, bell, sensors, vendor storage).
 * Each call is appended as one line "Class.method args" to the file named by the Java system
 * property posutil.record; the getters answer from the values last set.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static struct { char key[64]; char val[520]; } state[128];

static char *slot(const char *key) {
    int i;
    for (i = 0; i < 127 && state[i].key[0]; i++)
        if (!strcmp(state[i].key, key)) return state[i].val;
    snprintf(state[i].key, sizeof state[i].key, "%s", key);
    return state[i].val;
}

static void record(JNIEnv *e, const char *line) {
    jclass sys = (*e)->FindClass(e, "java/lang/System");
    jmethodID gp = (*e)->GetStaticMethodID(e, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*e)->CallStaticObjectMethod(e, sys, gp, (*e)->NewStringUTF(e, "posutil.record"));
    if (path == NULL) return;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    FILE *f = fopen(p, "a");
    if (f) { fprintf(f, "%s\n", line); fclose(f); }
    (*e)->ReleaseStringUTFChars(e, path, p);
}

static jint set(JNIEnv *e, const char *key, long long a, int store) {
    char line[128];
    snprintf(line, sizeof line, "%s %lld", key, a);
    record(e, line);
    if (store) snprintf(slot(key), 520, "%lld", a);
    return 0;
}

static jint set2(JNIEnv *e, const char *key, jint a, jint b) {
    char line[128];
    snprintf(line, sizeof line, "%s %d %d", key, a, b);
    record(e, line);
    return 0;
}

/* mode-indexed level written as text, read back by the matching getter */
static jint setText(JNIEnv *e, const char *key, jint mode, jstring temp) {
    char line[160], k[80];
    const char *t = (*e)->GetStringUTFChars(e, temp, NULL);
    snprintf(line, sizeof line, "%s %d %s", key, mode, t);
    record(e, line);
    snprintf(k, sizeof k, "%s%d", key, mode);
    snprintf(slot(k), 520, "%s", t);
    (*e)->ReleaseStringUTFChars(e, temp, t);
    return 0;
}

static jint getText(const char *key, jint mode) {
    char k[80];
    snprintf(k, sizeof k, "%s%d", key, mode);
    return atoi(slot(k));
}

static jint wg(JNIEnv *e, const char *key, jstring bin, jint a, jint b) {
    char line[200];
    const char *t = (*e)->GetStringUTFChars(e, bin, NULL);
    snprintf(line, sizeof line, "%s %s %d %d", key, t, a, b);
    record(e, line);
    (*e)->ReleaseStringUTFChars(e, bin, t);
    return 0;
}

#define P(cls, name) JNIEXPORT jint JNICALL Java_com_common_pos_api_util_##cls##_##name
#define SET1(cls, name, store) P(cls, name)(JNIEnv *e, jclass c, jint a) { return set(e, #cls "." #name, a, store); }
#define SETL(cls, name) P(cls, name)(JNIEnv *e, jclass c, jlong a) { return set(e, #cls "." #name, a, 0); }
#define SET2(cls, name) P(cls, name)(JNIEnv *e, jclass c, jint a, jint b) { return set2(e, #cls "." #name, a, b); }
#define GET(cls, name, from) P(cls, name)(JNIEnv *e, jclass c) { return atoi(slot(#cls "." #from)); }

/* com.common.pos.api.util.PosUtil */
SET1(PosUtil, setIRLedJNI, 0)
SET1(PosUtil, setCameraPowerJNI, 0)
SET1(PosUtil, setIRCameraPower, 0)
SET1(PosUtil, resetUsbHub, 0)
SET1(PosUtil, setRelayPowerJNI, 0)
SET1(PosUtil, setRelayPower2TPS967, 0)
SET1(PosUtil, setRelayPower2Qualcomm, 0)
SET1(PosUtil, setRelayPower2RK, 0)
SET1(PosUtil, setUsbPsamPower, 0)
SET2(PosUtil, setRs485StatusJNI)
P(PosUtil, setRs485StatusSelectJNI)(JNIEnv *e, jclass c, jint i, jint m, jint t) { return set2(e, "PosUtil.setRs485StatusSelectJNI", i, m); }
SETL(PosUtil, getWg26StatusJNI)
SETL(PosUtil, getWg32StatusJNI)
SETL(PosUtil, getWg34StatusJNI)
SET1(PosUtil, setWGD0, 0)
SET1(PosUtil, setWGD1, 0)
P(PosUtil, specialWG)(JNIEnv *e, jclass c, jstring s, jint n, jint hl, jint in) { return wg(e, "PosUtil.specialWG", s, hl, in); }
SET1(PosUtil, setLedBright, 0)
SET1(PosUtil, setLedPowerJNI, 0)
SET1(PosUtil, setFlushLedPower, 0)
SET2(PosUtil, setColorLedJNI)
SET2(PosUtil, TPS988SetColorLedPower)
SET2(PosUtil, jiahuiControlLed)
SET2(PosUtil, controlLedBrightInt)
P(PosUtil, controlLedBrightLong)(JNIEnv *e, jclass c, jint i, jlong v) { return set2(e, "PosUtil.controlLedBrightLong", i, (jint) v); }
SET1(PosUtil, controlF10Led, 0)
P(PosUtil, setLedLightJNI)(JNIEnv *e, jclass c, jint m, jstring t, jint n) { return setText(e, "PosUtil.setLedLightJNI", m, t); }
P(PosUtil, getLedLightJNI)(JNIEnv *e, jclass c, jint m) { return getText("PosUtil.setLedLightJNI", m); }
P(PosUtil, setBackLightJNI)(JNIEnv *e, jclass c, jint m, jstring t, jint n) { return setText(e, "PosUtil.setBackLightJNI", m, t); }
P(PosUtil, getBackLightJNI)(JNIEnv *e, jclass c, jint m) { return getText("PosUtil.setBackLightJNI", m); }
SET1(PosUtil, setEMC, 1)
GET(PosUtil, getBellStatus, setEMC)
P(PosUtil, getPriximitySensorStatusJNI)(JNIEnv *e, jclass c, jint i) { return getText("sensor", i); }

/* vendor storage: written text kept per slot */
P(PosUtil, writeVendorStorage)(JNIEnv *e, jclass c, jstring s, jint len, jint num) {
    char k[32];
    const char *t = (*e)->GetStringUTFChars(e, s, NULL);
    snprintf(k, sizeof k, "vendor%d", num);
    snprintf(slot(k), 513, "%.*s", len, t);
    (*e)->ReleaseStringUTFChars(e, s, t);
    return set(e, "PosUtil.writeVendorStorage", num, 0);
}
P(PosUtil, readVendorStorage2)(JNIEnv *e, jclass c, jint num, jbyteArray out) {
    char k[32];
    snprintf(k, sizeof k, "vendor%d", num);
    jint n = (jint) strlen(slot(k));
    if (n == 0) return -1;
    (*e)->SetByteArrayRegion(e, out, 0, n, (const jbyte *) slot(k));
    return n;
}

/* com.common.pos.api.util.posutil.PosUtil and IOUtil */
SET1(posutil_PosUtil, setRfidPower, 0)
SET1(posutil_PosUtil, setIcCardPower, 0)
SET1(posutil_PosUtil, setPsamCardPower, 0)
SET1(posutil_PosUtil, setIdCardPower, 0)
SET1(posutil_PosUtil, setFingerPrintPower, 0)
SET1(posutil_PosUtil, setMoneyBox, 0)
SET1(posutil_PosUtil, setPrinterPower_1650, 0)
SET1(posutil_PosUtil, setPrinterPower, 0)
SET1(posutil_IOUtil, set_1TPS360_1GPIO_110, 0)
JNIEXPORT jstring JNICALL Java_com_common_pos_api_util_posutil_PosUtil_readVendorStorageID(JNIEnv *e, jclass c, jint addr) {
    char k[32];
    snprintf(k, sizeof k, "vendor%d", addr);
    return slot(k)[0] ? (*e)->NewStringUTF(e, slot(k)) : NULL;
}

/* com.common.pos.api.util.posutil.TPS980PosUtil */
P(posutil_TPS980PosUtil, getSpecialWG)(JNIEnv *e, jclass c, jstring s, jint n, jint d, jint t) { return wg(e, "posutil_TPS980PosUtil.getSpecialWG", s, d, t); }
SETL(posutil_TPS980PosUtil, getWg26Status)
SETL(posutil_TPS980PosUtil, getWg32Status)
SETL(posutil_TPS980PosUtil, getWg34Status)
SET2(posutil_TPS980PosUtil, setCameraPower)
SET1(posutil_TPS980PosUtil, setRs485Status, 0)
SET1(posutil_TPS980PosUtil, setFlushLedPower, 0)
SET1(posutil_TPS980PosUtil, setBell, 0)
SET1(posutil_TPS980PosUtil, setRelayPower, 0)
SET2(posutil_TPS980PosUtil, setColorLed)
SET1(posutil_TPS980PosUtil, setLedLightness, 0)
SET1(posutil_TPS980PosUtil, setLedPower, 0)
SET2(posutil_TPS980PosUtil, setLedPower400b)
P(posutil_TPS980PosUtil, getPriximitySensorStatus)(JNIEnv *e, jclass c) { return getText("sensor", 0); }
P(posutil_TPS980PosUtil, getPriximitySensorStatus400b)(JNIEnv *e, jclass c, jint i) { return getText("sensor", i); }
