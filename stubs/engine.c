/*
 * Stand-in for the game's native engine, which is not part of this project. It implements every
 * ndkGame and ndk native that the Java side declares, with plain behaviour computed from what it is
 * given. Each call is logged as one line, its name and arguments, to stderr and to engine.log in the
 * save directory; lines from before ndkGameSetSaveDirPath are kept and written first.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;
static char s_pending[8192];
static char s_logPath[PATH_MAX + 16];
static int s_sampleRate = 22050;
static int s_ramInMb;
static int s_inited;
static int s_quitting;
static long s_tonePos;

static void engine_log(const char *fmt, ...)
{
	char line[PATH_MAX + 64];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof(line) - 1, fmt, args);
	va_end(args);
	strcat(line, "\n");
	fputs(line, stderr);
	if (s_logPath[0] == 0) {
		strncat(s_pending, line, sizeof(s_pending) - strlen(s_pending) - 1);
		return;
	}
	FILE *f = fopen(s_logPath, "a");
	if (f) {
		fputs(s_pending, f);
		fputs(line, f);
		fclose(f);
		s_pending[0] = 0;
	}
}

/* Copies a Java string into buf; a null string becomes "(null)". */
static const char *utf(JNIEnv *env, jstring s, char *buf, size_t size)
{
	snprintf(buf, size, "(null)");
	if (s) {
		const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, size, "%s", chars);
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
	return buf;
}

#define LOG(...) do { pthread_mutex_lock(&s_lock); engine_log(__VA_ARGS__); pthread_mutex_unlock(&s_lock); } while (0)
#define ACTIVITY(name) Java_com_torvono_TorvoNoEngineActivity_##name
#define AUDIO(name) Java_com_torvono_AudioTrackThread_##name
#define RENDERER(name) Java_com_torvono_EngineGLRenderer_##name
#define VIEW(name) Java_com_torvono_EngineGLSurfaceView_##name

/* A new game: the stand-in's state starts over. */
JNIEXPORT void JNICALL ACTIVITY(ndkGameSetAppClassLoader)(JNIEnv *env, jclass c, jobject loader)
{
	pthread_mutex_lock(&s_lock);
	s_pending[0] = s_logPath[0] = 0;
	s_inited = s_quitting = s_ramInMb = 0;
	engine_log("classloader %s", loader ? "set" : "(null)");
	pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL ACTIVITY(ndkGameSetFreeRAMInMb)(JNIEnv *env, jclass c, jint mb)
{
	s_ramInMb = mb;
	LOG("freeram %d", mb);
}

JNIEXPORT jint JNICALL ACTIVITY(ndkGameGetRAMInMb)(JNIEnv *env, jclass c)
{
	LOG("getram %d", s_ramInMb);
	return s_ramInMb;
}

/* Back is the game's once it runs: it quits, and the next frame says so. */
JNIEXPORT jboolean JNICALL ACTIVITY(ndkGameOnBackPressed)(JNIEnv *env, jclass c)
{
	if (s_inited)
		s_quitting = 1;
	LOG("back %s", s_inited ? "quit" : "ignored");
	return s_inited ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL ACTIVITY(ndkOnBillingFinished)(JNIEnv *env, jclass c, jint type, jstring sku)
{
	char buf[256];
	LOG("billing %d %s", type, utf(env, sku, buf, sizeof(buf)));
}

JNIEXPORT void JNICALL ACTIVITY(ndkOnAdRecieved)(JNIEnv *env, jclass c, jint type)
{
	LOG("ad %d", type);
}

JNIEXPORT void JNICALL ACTIVITY(ndkSetNumTapjoyCoins)(JNIEnv *env, jclass c, jint coins)
{
	LOG("coins %d", coins);
}

JNIEXPORT void JNICALL AUDIO(ndkGameAudioSetSampleRate)(JNIEnv *env, jclass c, jint rate)
{
	if (rate > 0)
		s_sampleRate = rate;
	LOG("rate %d", rate);
}

/* Fills the buffer with a 440 Hz square tone; not logged, it runs for every buffer. */
JNIEXPORT void JNICALL AUDIO(ndkGameUpdateAudioTrack)(JNIEnv *env, jclass c, jshortArray buffer, jint numShorts)
{
	if (buffer == NULL)
		return;
	jint len = (*env)->GetArrayLength(env, buffer);
	if (numShorts > len)
		numShorts = len;
	jshort *samples = (*env)->GetShortArrayElements(env, buffer, NULL);
	long halfPeriod = s_sampleRate / 880 > 0 ? s_sampleRate / 880 : 1;
	for (jint i = 0; i < numShorts; i++, s_tonePos++)
		samples[i] = ((s_tonePos / halfPeriod) % 2) ? -8000 : 8000;
	(*env)->ReleaseShortArrayElements(env, buffer, samples, 0);
}

JNIEXPORT void JNICALL RENDERER(ndkGameInit)(JNIEnv *env, jclass c)
{
	s_inited = 1;
	LOG("init");
}

JNIEXPORT void JNICALL RENDERER(ndkGameResize)(JNIEnv *env, jclass c, jint w, jint h)
{
	LOG("resize %d %d", w, h);
}

JNIEXPORT jboolean JNICALL RENDERER(ndkGameRender)(JNIEnv *env, jclass c)
{
	LOG("render %s", s_quitting ? "quit" : "frame");
	return s_quitting ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL RENDERER(ndkGameSetPaused)(JNIEnv *env, jclass c, jint paused)
{
	LOG("paused %d", paused);
}

JNIEXPORT void JNICALL VIEW(ndkGameNotifyPointerEvent)(JNIEnv *env, jclass c, jint id, jint x, jint y, jint type)
{
	LOG("pointer %d %d %d %d", id, x, y, type);
}

JNIEXPORT void JNICALL VIEW(ndkGameDestroy)(JNIEnv *env, jclass c)
{
	s_inited = 0;
	LOG("destroy");
}

JNIEXPORT void JNICALL VIEW(ndkGameSetAPKPath)(JNIEnv *env, jclass c, jstring path)
{
	char buf[PATH_MAX];
	LOG("apk %s", utf(env, path, buf, sizeof(buf)));
}

JNIEXPORT void JNICALL VIEW(ndkGameSetSaveDirPath)(JNIEnv *env, jclass c, jstring path)
{
	char buf[PATH_MAX];
	utf(env, path, buf, sizeof(buf));
	pthread_mutex_lock(&s_lock);
	if (path)
		snprintf(s_logPath, sizeof(s_logPath), "%s/engine.log", buf);
	engine_log("savedir %s", buf);
	pthread_mutex_unlock(&s_lock);
}
