/*
 * Native side of BWGnuGoService: runs GnuGo 3.8 in GTP mode as a child process and passes it one
 * GTP command at a time through two pipes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define GNUGO "/usr/games/gnugo"

static FILE *toGtp, *fromGtp;
static pid_t gtpPid;
static pthread_mutex_t gtpLock = PTHREAD_MUTEX_INITIALIZER;

/* Starts a new engine; an earlier one sees its input end, exits and is reaped. */
JNIEXPORT void JNICALL Java_mco_prj_srv_bwgnugo_BWGnuGoService_initGtp(JNIEnv *env, jobject self)
{
	int in[2], out[2];
	pthread_mutex_lock(&gtpLock);
	if (toGtp) { fclose(toGtp); fclose(fromGtp); waitpid(gtpPid, NULL, 0); }
	if (pipe(in) == 0 && pipe(out) == 0 && (gtpPid = fork()) == 0) {
		dup2(in[0], 0);
		dup2(out[1], 1);
		// Keeps no write end of its own input, so it ends when the JVM does.
		closefrom(3);
		execl(GNUGO, "gnugo", "--mode", "gtp", (char *)NULL);
		_exit(1);
	}
	close(in[0]);
	close(out[1]);
	toGtp = fdopen(in[1], "w");
	fromGtp = fdopen(out[0], "r");
	pthread_mutex_unlock(&gtpLock);
}

/* Sends one command; returns the reply ("= D16", "? illegal move") up to its empty line. */
JNIEXPORT jstring JNICALL Java_mco_prj_srv_bwgnugo_BWGnuGoService_playGtp(JNIEnv *env, jobject self, jstring gtpCmd)
{
	char res[8192] = "", line[1024];
	size_t len = 0;
	const char *cmd = (*env)->GetStringUTFChars(env, gtpCmd, NULL);
	pthread_mutex_lock(&gtpLock);
	fprintf(toGtp, "%s\n", cmd);
	fflush(toGtp);
	while (fgets(line, sizeof line, fromGtp) && strcmp(line, "\n") != 0) {
		if (len + strlen(line) < sizeof res) {
			strcpy(res + len, line);
			len += strlen(line);
		}
	}
	pthread_mutex_unlock(&gtpLock);
	(*env)->ReleaseStringUTFChars(env, gtpCmd, cmd);
	if (len > 0) res[len - 1] = '\0';
	return (*env)->NewStringUTF(env, res);
}
