/*
 * Stand-in for the native synthesizer ttstltts, which can't be had here. It is no speech
 * synthesizer: it turns each byte of the text into a short tone (16 kHz, 16-bit, mono PCM)
 * whose pitch follows the byte and the voice, and hands it to the service's audioCB.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <sys/stat.h>

#define SAMPLE_RATE 16000
#define TONE_SAMPLES (SAMPLE_RATE / 10) /* one tone at the normal rate, 100 */

static int voice_mode;
static int speech_rate = 100;
static volatile int stop_requested;

JNIEXPORT jint JNICALL
Java_com_galvonex_tlttsengine2_TLTTSEngine2TtsService_init(JNIEnv *env, jobject self, jstring path)
{
    struct stat st;
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    int found = dir != NULL && stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
    if (dir != NULL)
        (*env)->ReleaseStringUTFChars(env, path, dir);
    return found ? 0 : -1;
}

JNIEXPORT void JNICALL
Java_com_galvonex_tlttsengine2_TLTTSEngine2TtsService_setettsmode(JNIEnv *env, jobject self, jint mode)
{
    voice_mode = mode;
}

JNIEXPORT void JNICALL
Java_com_galvonex_tlttsengine2_TLTTSEngine2TtsService_setspeechrate(JNIEnv *env, jobject self, jint rate)
{
    speech_rate = rate > 0 ? rate : 100;
}

JNIEXPORT void JNICALL
Java_com_galvonex_tlttsengine2_TLTTSEngine2TtsService_stop(JNIEnv *env, jobject self)
{
    stop_requested = 1;
}

/* Nothing is held between calls. */
JNIEXPORT void JNICALL
Java_com_galvonex_tlttsengine2_TLTTSEngine2TtsService_shutdown(JNIEnv *env, jobject self)
{
    stop_requested = 1;
}

JNIEXPORT void JNICALL
Java_com_galvonex_tlttsengine2_TLTTSEngine2TtsService_synthesizeText(JNIEnv *env, jobject self, jbyteArray text)
{
    jmethodID audio_cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "audioCB", "([BI)V");
    jsize count = (*env)->GetArrayLength(env, text);
    jbyte *bytes = (*env)->GetByteArrayElements(env, text, NULL);
    int samples = TONE_SAMPLES * 100 / speech_rate;
    short *pcm;
    double phase = 0;
    /* Female modes (2, 3) an octave above male ones (0, 1). */
    double base = voice_mode >= 2 ? 220.0 : 110.0;

    if (samples < 1)
        samples = 1;
    pcm = malloc(samples * sizeof(short));
    stop_requested = 0;
    for (jsize i = 0; i < count && !stop_requested && !(*env)->ExceptionCheck(env); i++) {
        double freq = base * (1.0 + (unsigned char) bytes[i] / 256.0);
        jbyteArray buf = (*env)->NewByteArray(env, samples * 2);
        for (int s = 0; s < samples; s++) {
            pcm[s] = (short) (8000 * sin(phase));
            phase += 2 * M_PI * freq / SAMPLE_RATE;
        }
        /* Little-endian samples, as the JVM's hosts (x86, Arm) store them. */
        (*env)->SetByteArrayRegion(env, buf, 0, samples * 2, (jbyte *) pcm);
        (*env)->CallVoidMethod(env, self, audio_cb, buf, samples * 2);
        (*env)->DeleteLocalRef(env, buf);
    }
    free(pcm);
    (*env)->ReleaseByteArrayElements(env, text, bytes, JNI_ABORT);
    if (!(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, self, audio_cb, NULL, -1);
}
