/*
 * Stand-in for the native reporting library dalrodex_pubkit, whose real build can't be had here.
 * It implements every native method of com.dalrodex.facebook.FacebookUtils as a reporting back end
 * on this machine: each call appends one line to the file named by DALRODEX_PUBKIT_LOG, with the
 * method's name, its arguments and the social network selected by setFacebookNetwork ("none"
 * after resetSocialNetwork), separated by tabs.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char *network = "none";

static void append(JNIEnv *env, const char *method, const char *args)
{
	const char *path = getenv("DALRODEX_PUBKIT_LOG");
	FILE *file;
	if (path == NULL || (file = fopen(path, "a")) == NULL)
		return;
	fprintf(file, "%s%s\t%s\n", method, args, network);
	fclose(file);
}

/* Appends a tab and a Java string argument (or "null") to buf. */
static void string_arg(JNIEnv *env, char *buf, size_t size, jstring value)
{
	size_t used = strlen(buf);
	const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	snprintf(buf + used, size - used, "\t%s", chars ? chars : "null");
	if (chars)
		(*env)->ReleaseStringUTFChars(env, value, chars);
}

#define FN(name) JNIEXPORT void JNICALL Java_com_dalrodex_facebook_FacebookUtils_##name
#define BOOL(b) ((b) ? "\ttrue" : "\tfalse")

FN(setFacebookNetwork)(JNIEnv *env, jclass cls)
{
	network = "facebook";
	append(env, "setFacebookNetwork", "");
}

FN(resetSocialNetwork)(JNIEnv *env, jclass cls)
{
	network = "none";
	append(env, "resetSocialNetwork", "");
}

FN(logSocialLogin)(JNIEnv *env, jclass cls, jboolean silent, jstring userId)
{
	char buf[4096];
	snprintf(buf, sizeof buf, "%s", BOOL(silent));
	string_arg(env, buf, sizeof buf, userId);
	append(env, "logSocialLogin", buf);
}

FN(logSocialLoginFailed)(JNIEnv *env, jclass cls, jboolean silent)
{
	append(env, "logSocialLoginFailed", BOOL(silent));
}

FN(logSocialLoginCanceled)(JNIEnv *env, jclass cls, jboolean silent)
{
	append(env, "logSocialLoginCanceled", BOOL(silent));
}

FN(logSocialLogout)(JNIEnv *env, jclass cls)
{
	append(env, "logSocialLogout", "");
}

FN(logSocialShare)(JNIEnv *env, jclass cls, jboolean withDialog)
{
	append(env, "logSocialShare", BOOL(withDialog));
}

FN(logSocialShareCanceled)(JNIEnv *env, jclass cls, jboolean withDialog)
{
	append(env, "logSocialShareCanceled", BOOL(withDialog));
}

FN(logSocialSubmitScore)(JNIEnv *env, jclass cls, jlong score)
{
	char buf[32];
	snprintf(buf, sizeof buf, "\t%lld", (long long) score);
	append(env, "logSocialSubmitScore", buf);
}

FN(logSocialSubmitScoreFailed)(JNIEnv *env, jclass cls)
{
	append(env, "logSocialSubmitScoreFailed", "");
}

/* Reports a request's two string arguments and its id. */
static void strings_and_id(JNIEnv *env, const char *method, jstring first, jstring second, jlong id)
{
	char buf[8192] = "";
	string_arg(env, buf, sizeof buf, first);
	string_arg(env, buf, sizeof buf, second);
	snprintf(buf + strlen(buf), sizeof buf - strlen(buf), "\t%lld", (long long) id);
	append(env, method, buf);
}

FN(logSocialRequestSent)(JNIEnv *env, jclass cls, jstring request, jstring targets, jlong id)
{
	strings_and_id(env, "logSocialRequestSent", request, targets, id);
}

FN(logSocialRequestFailed)(JNIEnv *env, jclass cls, jstring request, jstring reason)
{
	char buf[4096] = "";
	string_arg(env, buf, sizeof buf, request);
	string_arg(env, buf, sizeof buf, reason);
	append(env, "logSocialRequestFailed", buf);
}

FN(logSocialRequestsFound)(JNIEnv *env, jclass cls, jint count)
{
	char buf[16];
	snprintf(buf, sizeof buf, "\t%d", (int) count);
	append(env, "logSocialRequestsFound", buf);
}

FN(logSocialRequestDetails)(JNIEnv *env, jclass cls, jstring request, jstring from, jlong id)
{
	strings_and_id(env, "logSocialRequestDetails", request, from, id);
}
