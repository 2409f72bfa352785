/*
 * Stand-in for the game's native library libcocos2dcpp (the C++ game, its engine and renderer,
 * not in this repository): only the natives of com.dalritix.util.C that the Java side calls.
 * k() gives the system property oldvegas.billing.key; u() builds the verification address from
 * oldvegas.verify.url; paymentsuccess() and a() log what the game is told (tag cocos2dcpp).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jstring property(JNIEnv *env, const char *name)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	return (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
}

static void tell(JNIEnv *env, jstring message)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i",
			"(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "cocos2dcpp"), message);
}

JNIEXPORT jstring JNICALL Java_com_dalritix_util_C_k(JNIEnv *env, jclass c)
{
	return property(env, "oldvegas.billing.key");
}

JNIEXPORT jstring JNICALL Java_com_dalritix_util_C_u(JNIEnv *env, jclass c, jstring payload, jstring sig)
{
	jstring base = property(env, "oldvegas.verify.url");
	if (base == NULL)
		return NULL;
	const char *b = (*env)->GetStringUTFChars(env, base, NULL);
	const char *p = (*env)->GetStringUTFChars(env, payload, NULL);
	const char *s = (*env)->GetStringUTFChars(env, sig, NULL);
	size_t size = strlen(b) + strlen(p) + strlen(s) + 16;
	char *url = malloc(size);
	snprintf(url, size, "%s?payload=%s&sig=%s", b, p, s);
	(*env)->ReleaseStringUTFChars(env, base, b);
	(*env)->ReleaseStringUTFChars(env, payload, p);
	(*env)->ReleaseStringUTFChars(env, sig, s);
	jstring result = (*env)->NewStringUTF(env, url);
	free(url);
	return result;
}

JNIEXPORT void JNICALL Java_com_dalritix_util_C_paymentsuccess(JNIEnv *env, jclass c, jstring data)
{
	tell(env, data);
}

JNIEXPORT void JNICALL Java_com_dalritix_util_C_a(JNIEnv *env, jclass c, jint productId)
{
	char text[32];
	snprintf(text, sizeof text, "a(%d)", productId);
	tell(env, (*env)->NewStringUTF(env, text));
}
