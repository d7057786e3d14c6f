/*
 * Stand-in for the game's native engine (game rules and drawing are not rebuilt here).
 * It exports the JNI function of every native method the Java side declares, logs each call
 * with its arguments through android.util.Log (tag "REEngine"), and does nothing else.
 */
#include <jni.h>
#include <stdio.h>

static void engine_log(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "REEngine"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_fr_dalravik_RERenderer_nativeInit(JNIEnv *env, jclass cls, jint w, jint h, jboolean initData)
{
	char line[96];
	snprintf(line, sizeof line, "nativeInit %d %d %s", (int)w, (int)h, initData ? "true" : "false");
	engine_log(env, line);
}

JNIEXPORT void JNICALL Java_fr_dalravik_RERenderer_nativeRender(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeRender");
}

JNIEXPORT void JNICALL Java_fr_dalravik_REGLSurfaceView_nativeMotion(JNIEnv *env, jclass cls, jint action, jint x, jint y)
{
	char line[96];
	snprintf(line, sizeof line, "nativeMotion %d %d %d", (int)action, (int)x, (int)y);
	engine_log(env, line);
}

JNIEXPORT void JNICALL Java_fr_dalravik_REBaseActivity_iapAnswer(JNIEnv *env, jclass cls, jboolean bInit, jboolean bSucceeded)
{
	char line[64];
	snprintf(line, sizeof line, "iapAnswer %s %s", bInit ? "true" : "false", bSucceeded ? "true" : "false");
	engine_log(env, line);
}

JNIEXPORT void JNICALL Java_fr_dalravik_REBaseActivity_iapProductCode(JNIEnv *env, jclass cls, jstring sku, jstring title, jstring price)
{
	char line[512];
	const char *s = (*env)->GetStringUTFChars(env, sku, NULL);
	const char *t = (*env)->GetStringUTFChars(env, title, NULL);
	const char *p = (*env)->GetStringUTFChars(env, price, NULL);
	snprintf(line, sizeof line, "iapProductCode %s|%s|%s", s, t, p);
	(*env)->ReleaseStringUTFChars(env, sku, s);
	(*env)->ReleaseStringUTFChars(env, title, t);
	(*env)->ReleaseStringUTFChars(env, price, p);
	engine_log(env, line);
}
