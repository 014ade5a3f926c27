/*
 * Stand-in for the SMEventLog native library, which writes to the Windows event log.  Each
 * event goes to the process's standard error, each of its lines after the event's level:
 * INFO for 6 (WindowsEventLogger.LOG_INFO), ERR for 3 (LOG_ERR).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT void JNICALL Java_zaltevo_logger_windows_WindowsEventLogger_writeEvent
    (JNIEnv *env, jclass cls, jstring messageText, jint logDestination)
{
    const char *level = logDestination == 6 ? "INFO" : "ERR";
    const char *text = (*env)->GetStringUTFChars(env, messageText, NULL);
    const char *line = text;

    while (*line != '\0')
    {
        size_t length = strcspn(line, "\n");

        fprintf(stderr, "%s: %.*s\n", level, (int)length, line);
        line += line[length] == '\n' ? length + 1 : length;
    }
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, messageText, text);
}
