/*
 * Stand-in for the closed native engine libGameClient (not the real engine): implements every
 * native of jp.co.meldavex.BLUE.JniLib and com.meldavex.jet.JetJniLib. Each call (except step and
 * networkPooling) appends one line "<method> <arg> <arg> ..." to the file that the system property
 * GameClient.log names (else stdout). Objects are printed through their public no-arg cppGet*
 * getters, lists and arrays element by element. String answers come from the system property
 * GameClient.<method> (default ""), boolean answers from Boolean.parseBoolean of it (default false).
 * step paces its caller at about 60 calls per second.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

/* System.getProperty(key, def) */
static jstring prop(JNIEnv *e, const char *key, const char *def)
{
	jclass sys = (*e)->FindClass(e, "java/lang/System");
	jmethodID get = (*e)->GetStaticMethodID(e, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring k = (*e)->NewStringUTF(e, key);
	jstring d = def ? (*e)->NewStringUTF(e, def) : NULL;
	return (jstring)(*e)->CallStaticObjectMethod(e, sys, get, k, d);
}

/* Text on one line: line breaks are written as \n and \r. */
static void put_text(FILE *out, const char *s, size_t n)
{
	if (n == 0)
		fputs("\"\"", out);
	for (size_t i = 0; i < n; i++)
		if (s[i] == '\n')
			fputs("\\n", out);
		else if (s[i] == '\r')
			fputs("\\r", out);
		else
			fputc(s[i], out);
}

static jstring call_string(JNIEnv *e, jobject o, const char *cls, const char *name)
{
	jmethodID m = (*e)->GetMethodID(e, (*e)->FindClass(e, cls), name, "()Ljava/lang/String;");
	return (jstring)(*e)->CallObjectMethod(e, o, m);
}

static void put_jstring(JNIEnv *e, FILE *out, jstring s)
{
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	put_text(out, c, strlen(c));
	(*e)->ReleaseStringUTFChars(e, s, c);
}

/* byte[]: as text when it reads as text (cut after 256 bytes), else the first 16 bytes in hex. */
static void put_bytes(JNIEnv *e, FILE *out, jbyteArray a)
{
	jsize n = (*e)->GetArrayLength(e, a);
	jbyte *b = (*e)->GetByteArrayElements(e, a, NULL);
	int text = 1;
	for (jsize i = 0; i < n && text; i++)
		text = (unsigned char)b[i] >= 0x20 && b[i] != 0x7f;
	if (text) {
		put_text(out, (const char *)b, n > 256 ? 256 : n);
		if (n > 256)
			fprintf(out, "...(%d bytes)", (int)n);
	} else {
		fputs("0x", out);
		for (jsize i = 0; i < n && i < 16; i++)
			fprintf(out, "%02x", (unsigned char)b[i]);
		fprintf(out, "%s(%d bytes)", n > 16 ? "..." : "", (int)n);
	}
	(*e)->ReleaseByteArrayElements(e, a, b, JNI_ABORT);
}

static void put_value(JNIEnv *e, FILE *out, jobject o);

struct getter { char name[128]; jobject method; };

static int by_name(const void *a, const void *b)
{
	return strcmp(((const struct getter *)a)->name, ((const struct getter *)b)->name);
}

/* Calls one getter (a java.lang.reflect.Method) on o and prints its value by the return type. */
static void put_getter(JNIEnv *e, FILE *out, jobject o, jobject method)
{
	jmethodID id = (*e)->FromReflectedMethod(e, method);
	jclass mcls = (*e)->FindClass(e, "java/lang/reflect/Method");
	jobject rt = (*e)->CallObjectMethod(e, method, (*e)->GetMethodID(e, mcls, "getReturnType", "()Ljava/lang/Class;"));
	jstring rts = call_string(e, rt, "java/lang/Class", "getName");
	const char *t = (*e)->GetStringUTFChars(e, rts, NULL);
	if (!strcmp(t, "int"))
		fprintf(out, "%d", (int)(*e)->CallIntMethod(e, o, id));
	else if (!strcmp(t, "long"))
		fprintf(out, "%lld", (long long)(*e)->CallLongMethod(e, o, id));
	else if (!strcmp(t, "short"))
		fprintf(out, "%d", (int)(*e)->CallShortMethod(e, o, id));
	else if (!strcmp(t, "byte"))
		fprintf(out, "%d", (int)(*e)->CallByteMethod(e, o, id));
	else if (!strcmp(t, "char"))
		fprintf(out, "%d", (int)(*e)->CallCharMethod(e, o, id));
	else if (!strcmp(t, "boolean"))
		fputs((*e)->CallBooleanMethod(e, o, id) ? "true" : "false", out);
	else if (!strcmp(t, "float"))
		fprintf(out, "%g", (double)(*e)->CallFloatMethod(e, o, id));
	else if (!strcmp(t, "double"))
		fprintf(out, "%g", (*e)->CallDoubleMethod(e, o, id));
	else if (strcmp(t, "void")) {
		jobject v = (*e)->CallObjectMethod(e, o, id);
		if (!(*e)->ExceptionCheck(e))
			put_value(e, out, v);
	}
	(*e)->ReleaseStringUTFChars(e, rts, t);
	if ((*e)->ExceptionCheck(e)) {
		(*e)->ExceptionClear(e);
		fputs("<exception>", out);
	}
}

/* Other objects: SimpleName{Name=value, ...} from the cppGet* getters, or the class name. */
static void put_object(JNIEnv *e, FILE *out, jobject o)
{
	jclass cls = (*e)->GetObjectClass(e, o);
	jclass ccls = (*e)->FindClass(e, "java/lang/Class");
	jclass mcls = (*e)->FindClass(e, "java/lang/reflect/Method");
	jobjectArray ms = (*e)->CallObjectMethod(e, cls, (*e)->GetMethodID(e, ccls, "getMethods", "()[Ljava/lang/reflect/Method;"));
	jmethodID count = (*e)->GetMethodID(e, mcls, "getParameterCount", "()I");
	jsize n = (*e)->GetArrayLength(e, ms), k = 0;
	struct getter *g = calloc(n ? n : 1, sizeof *g);
	for (jsize i = 0; i < n; i++) {
		jobject m = (*e)->GetObjectArrayElement(e, ms, i);
		jstring name = call_string(e, m, "java/lang/reflect/Method", "getName");
		const char *c = (*e)->GetStringUTFChars(e, name, NULL);
		if (!strncmp(c, "cppGet", 6) && (*e)->CallIntMethod(e, m, count) == 0) {
			snprintf(g[k].name, sizeof g[k].name, "%s", c + 6);
			g[k++].method = m;
		} else {
			(*e)->DeleteLocalRef(e, m);
		}
		(*e)->ReleaseStringUTFChars(e, name, c);
		(*e)->DeleteLocalRef(e, name);
	}
	if (k == 0) {
		put_jstring(e, out, call_string(e, cls, "java/lang/Class", "getName"));
	} else {
		qsort(g, k, sizeof *g, by_name);
		put_jstring(e, out, call_string(e, cls, "java/lang/Class", "getSimpleName"));
		fputc('{', out);
		for (jsize i = 0; i < k; i++) {
			fprintf(out, "%s%s=", i ? ", " : "", g[i].name);
			put_getter(e, out, o, g[i].method);
		}
		fputc('}', out);
	}
	free(g);
}

/* Any Java value: null, String, byte[], Object[], List, or an object read through its getters. */
static void put_value(JNIEnv *e, FILE *out, jobject o)
{
	if (o == NULL) {
		fputs("null", out);
		return;
	}
	(*e)->PushLocalFrame(e, 32);
	jclass list = (*e)->FindClass(e, "java/util/List");
	if ((*e)->IsInstanceOf(e, o, (*e)->FindClass(e, "java/lang/String"))) {
		put_jstring(e, out, (jstring)o);
	} else if ((*e)->IsInstanceOf(e, o, (*e)->FindClass(e, "[B"))) {
		put_bytes(e, out, (jbyteArray)o);
	} else if ((*e)->IsInstanceOf(e, o, (*e)->FindClass(e, "[Ljava/lang/Object;"))) {
		jsize n = (*e)->GetArrayLength(e, o);
		fputc('[', out);
		for (jsize i = 0; i < n; i++) {
			jobject v = (*e)->GetObjectArrayElement(e, o, i);
			if (i)
				fputs(", ", out);
			put_value(e, out, v);
			(*e)->DeleteLocalRef(e, v);
		}
		fputc(']', out);
	} else if ((*e)->IsInstanceOf(e, o, list)) {
		jint n = (*e)->CallIntMethod(e, o, (*e)->GetMethodID(e, list, "size", "()I"));
		jmethodID get = (*e)->GetMethodID(e, list, "get", "(I)Ljava/lang/Object;");
		fputc('[', out);
		for (jint i = 0; i < n; i++) {
			jobject v = (*e)->CallObjectMethod(e, o, get, i);
			if (i)
				fputs(", ", out);
			put_value(e, out, v);
			(*e)->DeleteLocalRef(e, v);
		}
		fputc(']', out);
	} else {
		put_object(e, out, o);
	}
	(*e)->PopLocalFrame(e, NULL);
}

/*
 * Writes one log line: the method name, then one argument per letter of types
 * (O object, i int, j long, z boolean, f float).
 */
static void logcall(JNIEnv *e, const char *method, const char *types, ...)
{
	char *line = NULL;
	size_t len = 0;
	FILE *out = open_memstream(&line, &len);
	va_list ap;
	fputs(method, out);
	va_start(ap, types);
	for (const char *t = types; *t; t++) {
		fputc(' ', out);
		switch (*t) {
		case 'O': put_value(e, out, va_arg(ap, jobject)); break;
		case 'i': fprintf(out, "%d", va_arg(ap, int)); break;
		case 'j': fprintf(out, "%lld", (long long)va_arg(ap, jlong)); break;
		case 'z': fputs(va_arg(ap, int) ? "true" : "false", out); break;
		case 'f': fprintf(out, "%g", va_arg(ap, double)); break;
		}
	}
	va_end(ap);
	fclose(out);

	jstring p = prop(e, "GameClient.log", NULL);
	const char *path = p ? (*e)->GetStringUTFChars(e, p, NULL) : NULL;
	pthread_mutex_lock(&log_lock);
	FILE *f = path && *path ? fopen(path, "a") : NULL;
	fprintf(f ? f : stdout, "%s\n", line);
	if (f)
		fclose(f);
	else
		fflush(stdout);
	pthread_mutex_unlock(&log_lock);
	if (path)
		(*e)->ReleaseStringUTFChars(e, p, path);
	free(line);
}

/* The method name is taken from the JNI function name (no method name here holds '_'). */
#define LOG(...) logcall(e, strstr(__func__, "JniLib_") + 7, __VA_ARGS__)
#define BLUE(name) JNIEXPORT void JNICALL Java_jp_co_meldavex_BLUE_JniLib_##name
#define JET(name) JNIEXPORT void JNICALL Java_com_meldavex_jet_JetJniLib_##name

/* Answer of a String native: the system property GameClient.<method>, default "". */
static jstring answer(JNIEnv *e, const char *method)
{
	char key[128];
	snprintf(key, sizeof key, "GameClient.%s", method);
	return prop(e, key, "");
}

/* Answer of a boolean native: Boolean.parseBoolean(GameClient.<method>), default false. */
static jboolean answer_bool(JNIEnv *e, const char *method)
{
	jstring s = answer(e, method);
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	jboolean r = strcasecmp(c, "true") == 0;
	(*e)->ReleaseStringUTFChars(e, s, c);
	return r;
}

/* jp.co.meldavex.BLUE.JniLib */
BLUE(nativeSetup)(JNIEnv *e, jclass c, jobject activity, jobject context, jobject assetManager, jint major, jint minor, jint sub) { LOG("OOOiii", activity, context, assetManager, major, minor, sub); }
BLUE(nativeRelease)(JNIEnv *e, jclass c) { LOG(""); }
JNIEXPORT jstring JNICALL Java_jp_co_meldavex_BLUE_JniLib_nativeGetAppUserID(JNIEnv *e, jclass c) { LOG(""); return answer(e, "nativeGetAppUserID"); }
JNIEXPORT jstring JNICALL Java_jp_co_meldavex_BLUE_JniLib_nativeGetPlayerID(JNIEnv *e, jclass c) { LOG(""); return answer(e, "nativeGetPlayerID"); }
BLUE(nativeSetFilesDirectory)(JNIEnv *e, jclass c, jbyteArray filesPath, jbyteArray cachePath) { LOG("OO", filesPath, cachePath); }
BLUE(nativeSetUserFilesDirectory)(JNIEnv *e, jclass c, jbyteArray filesPath, jbyteArray cachePath) { LOG("OO", filesPath, cachePath); }
BLUE(nativeSetAdvertisingID)(JNIEnv *e, jclass c, jstring id) { LOG("O", id); }
BLUE(nativeResetReceivePushNotification)(JNIEnv *e, jclass c) { LOG(""); }
BLUE(nativeSetIsCompletedGetPlayerAuthInformation)(JNIEnv *e, jclass c) { LOG(""); }
BLUE(nativeSetDeviceModelName)(JNIEnv *e, jclass c, jstring modelName) { LOG("O", modelName); }
BLUE(nativeSetDeviceOSVersion)(JNIEnv *e, jclass c, jstring osVersion) { LOG("O", osVersion); }
BLUE(nativeSetDeviceBuildID)(JNIEnv *e, jclass c, jstring buildID) { LOG("O", buildID); }
BLUE(nativeSetLocaleCodes)(JNIEnv *e, jclass c, jstring countryCode, jstring languageCode) { LOG("OO", countryCode, languageCode); }
BLUE(nativeSetPackageKind)(JNIEnv *e, jclass c, jint kind) { LOG("i", kind); }
BLUE(nativeSetOSMemoryInfo)(JNIEnv *e, jclass c, jlong memoryInfo) { LOG("j", memoryInfo); }
BLUE(nativeSetUtcMilliSeconds)(JNIEnv *e, jclass c, jint offsetMillis) { LOG("i", offsetMillis); }
BLUE(nativeSetConnectingLineType)(JNIEnv *e, jclass c, jint useLineType) { LOG("i", useLineType); }
BLUE(nativeSetLocalIPAddress)(JNIEnv *e, jclass c, jstring ip) { LOG("O", ip); }
BLUE(nativeSetTerminalID)(JNIEnv *e, jclass c, jstring terminalId) { LOG("O", terminalId); }
JNIEXPORT jboolean JNICALL Java_jp_co_meldavex_BLUE_JniLib_nativeIsLaunchingBillingFlow(JNIEnv *e, jclass c) { LOG(""); return answer_bool(e, "nativeIsLaunchingBillingFlow"); }
BLUE(nativeFinishAnalyticsSetup)(JNIEnv *e, jclass c, jboolean connection) { LOG("z", connection); }
JNIEXPORT jboolean JNICALL Java_jp_co_meldavex_BLUE_JniLib_nativeCanAutoPurchaseQueryTransaction(JNIEnv *e, jclass c) { LOG(""); return answer_bool(e, "nativeCanAutoPurchaseQueryTransaction"); }
BLUE(nativeFinishPurchaseCheckTransaction)(JNIEnv *e, jclass c, jobject purchases, jboolean hasForeignPurchases) { LOG("Oz", purchases, hasForeignPurchases); }
BLUE(nativeFinishPurchaseCheck)(JNIEnv *e, jclass c, jboolean succeeded) { LOG("z", succeeded); }
BLUE(nativeFinishPurchaseItemQuery)(JNIEnv *e, jclass c, jobject details) { LOG("O", details); }
BLUE(nativeFinishPurchaseBuy)(JNIEnv *e, jclass c, jobject purchases) { LOG("O", purchases); }
BLUE(nativeFinishInAppReview)(JNIEnv *e, jclass c) { LOG(""); }
BLUE(nativeSetServerAuthCode)(JNIEnv *e, jclass c, jstring authCode) { LOG("O", authCode); }
BLUE(nativeFinishPurchaseConsume)(JNIEnv *e, jclass c, jboolean succeeded) { LOG("z", succeeded); }
BLUE(nativeFinishPurchaseAcknowledge)(JNIEnv *e, jclass c, jboolean succeeded) { LOG("z", succeeded); }
BLUE(nativeSetIsGooglePlayGamesSignIn)(JNIEnv *e, jclass c, jboolean isSignIn) { LOG("z", isSignIn); }
BLUE(nativeFailedCollectBillingAddressCountyCode)(JNIEnv *e, jclass c) { LOG(""); }
BLUE(nativeSetBillingAddressCountyCode)(JNIEnv *e, jclass c, jstring code) { LOG("O", code); }
BLUE(nativeSetUserName)(JNIEnv *e, jclass c, jstring name) { LOG("O", name); }

/* com.meldavex.jet.JetJniLib */
JET(init)(JNIEnv *e, jclass c) { LOG(""); }
JET(setLoadingFlag)(JNIEnv *e, jclass c, jboolean is_loading) { LOG("z", is_loading); }
JET(onTouch)(JNIEnv *e, jclass c, jint action, jint pointer_id, jint x, jint y) { LOG("iiii", action, pointer_id, x, y); }
JET(setPadConnect)(JNIEnv *e, jclass c, jboolean is_connect) { LOG("z", is_connect); }
JET(setPadInputDeviceId)(JNIEnv *e, jclass c, jint input_device_id) { LOG("i", input_device_id); }
JET(setPadPlatformType)(JNIEnv *e, jclass c, jint ptype) { LOG("i", ptype); }
JET(setDispDpi)(JNIEnv *e, jclass c, jint dpi) { LOG("i", dpi); }
JET(setSDKVersion)(JNIEnv *e, jclass c, jint version) { LOG("i", version); }
JET(setCPUInfo)(JNIEnv *e, jclass c, jfloat cpu_max_ghz, jint corenum) { LOG("fi", cpu_max_ghz, corenum); }
JET(setBatteryStatus)(JNIEnv *e, jclass c, jboolean is_batt_charging, jfloat batt_level) { LOG("zf", is_batt_charging, batt_level); }
JET(HistoricalTouchEvent)(JNIEnv *e, jclass c, jint action, jint x, jint y, jint p, jlong ms) { LOG("iiiij", action, x, y, p, ms); }
JET(onKeyDown)(JNIEnv *e, jclass c, jint keyCode) { LOG("i", keyCode); }
JET(onKeyUp)(JNIEnv *e, jclass c, jint keyCode) { LOG("i", keyCode); }
JET(onTrimMemory)(JNIEnv *e, jclass c, jint level) { LOG("i", level); }

/* Not logged: sleeps the rest of 1/60 s since the previous step returned. */
JET(step)(JNIEnv *e, jclass c, jint fps)
{
	static struct timespec last;
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	long long ns = (now.tv_sec - last.tv_sec) * 1000000000LL + (now.tv_nsec - last.tv_nsec);
	if (ns < 1000000000LL / 60) {
		struct timespec rest = { 0, 1000000000LL / 60 - ns };
		nanosleep(&rest, NULL);
	}
	clock_gettime(CLOCK_MONOTONIC, &last);
}

JET(resize)(JNIEnv *e, jclass c, jint width, jint height) { LOG("ii", width, height); }
JET(setSafeAreaInsets)(JNIEnv *e, jclass c, jint top, jint left, jint bottom, jint right) { LOG("iiii", top, left, bottom, right); }
JET(onPause)(JNIEnv *e, jclass c) { LOG(""); }
JET(onResume)(JNIEnv *e, jclass c) { LOG(""); }
JET(networkPooling)(JNIEnv *e, jclass c) { /* not logged */ }
JET(onStop)(JNIEnv *e, jclass c) { LOG(""); }
JET(onDestroy)(JNIEnv *e, jclass c) { LOG(""); }
JET(setSurface)(JNIEnv *e, jclass c, jobject surface) { LOG("O", surface); }
JET(setAssetManager)(JNIEnv *e, jclass c, jobject mgr) { LOG("O", mgr); }
JET(setActivity)(JNIEnv *e, jclass c, jobject activity) { LOG("O", activity); }
JET(retSoftwareKeyboard)(JNIEnv *e, jclass c, jstring text) { LOG("O", text); }
JET(onGenericMotionEvent)(JNIEnv *e, jclass c, jint deviceId, jfloat x, jfloat y) { LOG("iff", deviceId, x, y); }
JET(setPadVibrateStatus)(JNIEnv *e, jclass c, jint pad_id, jboolean is_lstrength, jboolean is_rstrength) { LOG("izz", pad_id, is_lstrength, is_rstrength); }
JET(setVibrateStatus)(JNIEnv *e, jclass c, jboolean is_lstrength, jboolean is_rstrength) { LOG("zz", is_lstrength, is_rstrength); }
JET(networkFinished)(JNIEnv *e, jclass c, jint loader_id, jint http_status, jint response_type, jbyteArray recv_buf, jint recv_byte, jint retry_cnt, jint time, jobjectArray responseHeaderNames, jobjectArray responseHeaderValues)
{
	LOG("iiiOiiiOO", loader_id, http_status, response_type, recv_buf, recv_byte, retry_cnt, time, responseHeaderNames, responseHeaderValues);
}
JET(networkProgress)(JNIEnv *e, jclass c, jint loader_id, jint progress, jint total_size) { LOG("iii", loader_id, progress, total_size); }
JET(onCloseWebView)(JNIEnv *e, jclass c, jint status) { LOG("i", status); }
