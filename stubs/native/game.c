/* Stand-in for the native library "game" (the cocos2d-x puzzle engine), which can't be had here.
 * It implements GenAppUtils.isRuntimeArch64 and the native methods of GenPuzzleActivity on a plain
 * puzzle state: the puzzle id, the solved and cleared flags, undo and redo stacks of the steps it
 * takes (solve, restart; fix errors finds none to fix), and the play time since nativeSetPuzzle. There are never
 * errors; the next move hint category is -1 once solved, else 0. Each change calls back
 * GenPuzzleActivity.onNativePuzzleChanged with its NATIVE_CHANGE_ kind.
 * It keeps the playing puzzle's save, <data dir>/<volumeId>/<puzzleId>/save.xml, where GenVolumesManager
 * reads it: nativeSetPuzzle loads it when there is one (the solved flag; the paths, which leave the
 * board not cleared; the total, from which the play time goes on), and each step that changes the
 * board (solve, restart, undo, redo) writes it as <save solved="..." total="..."><solution>paths
 * </solution></save>, total being the play time in seconds. It draws no paths: it writes back the
 * paths it loaded, and none while the board is cleared. To find the file, nativeSetPuzzle asks Java
 * for the data dir (GenAppUtils.getDataDirRoot()) and the playing volume
 * (GenVolumesManager.getSharedManager().getPlayingVolumeId(), which GenPuzzleActivity sets before).
 * Built by pom.xml: gcc -shared -fPIC -O2 -Wall -Werror -> target/native/libgame.so. */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

/* GenPuzzleActivity.NATIVE_CHANGE_* */
#define NATIVE_CHANGE_NONE   0
#define NATIVE_CHANGE_SOLVE  2
#define NATIVE_CHANGE_CLEAR  3
#define NATIVE_CHANGE_EXTRA  4
#define NATIVE_CHANGE_LOADED 5

#define MAX_STEPS 256

/* What a step changes. */
struct board {
    jboolean solved;
    jboolean cleared;
};

/* One step: its change kind and the board before and after it. */
struct step {
    int kind;
    struct board before;
    struct board after;
};

struct stack {
    struct step steps[MAX_STEPS];
    int count;
};

/* The state is read and changed from the UI thread and the GL thread. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char puzzle_id[64];
static struct board board = { JNI_FALSE, JNI_TRUE };
static struct stack undo_stack;
static struct stack redo_stack;
static struct timespec start_time;
static jint bottom_inset;
static char save_path[PATH_MAX];                    /* "" when Java knows no playing volume */
static char *paths;                                 /* the paths of the loaded save, or NULL */

/* The lock must be held. */
static jlong play_time(void)
{
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jlong) (now.tv_sec - start_time.tv_sec);
}

/* Writes the save of the board as it is; the lock must be held. It is written beside and renamed
 * over, so that Java never reads half a save. */
static void write_save(void)
{
    char dir[PATH_MAX], temp[PATH_MAX + 8];
    char *slash;
    FILE *file;
    if (save_path[0] == '\0') return;
    snprintf(dir, sizeof dir, "%s", save_path);      /* mkdir -p of its folder */
    for (slash = strchr(dir + 1, '/'); slash != NULL; slash = strchr(slash + 1, '/')) {
        *slash = '\0';
        mkdir(dir, 0700);
        *slash = '/';
    }
    snprintf(temp, sizeof temp, "%s.new", save_path);
    file = fopen(temp, "w");
    if (file == NULL) {
        perror(temp);
        return;
    }
    fprintf(file, "<save solved=\"%s\" total=\"%lld\"><solution>%s</solution></save>\n",
            board.solved ? "true" : "false", (long long) play_time(),
            (board.cleared || paths == NULL) ? "" : paths);
    if (fclose(file) != 0 || rename(temp, save_path) != 0) perror(save_path);
}

static void push(struct stack *stack, const struct step *step)
{
    if (stack->count == MAX_STEPS) {                 /* the oldest step is dropped */
        memmove(&stack->steps[0], &stack->steps[1], (MAX_STEPS - 1) * sizeof(struct step));
        stack->count--;
    }
    stack->steps[stack->count++] = *step;
}

/* Calls GenPuzzleActivity.onNativePuzzleChanged(kind) on the calling thread; the lock must not be
 * held, since the callback reads the state back through the native getters. clazz is the class
 * declaring the native methods. */
static void notify_changed(JNIEnv *env, jclass clazz, int kind)
{
    jmethodID cb = (*env)->GetStaticMethodID(env, clazz, "onNativePuzzleChanged", "(I)V");
    if (cb == NULL) return;                          /* exception pending */
    (*env)->CallStaticVoidMethod(env, clazz, cb, (jint) kind);
}

/* Takes a step to the given board: recorded for undo (clearing redo) when it changes the board. */
static void take_step(JNIEnv *env, jclass clazz, int kind, jboolean solved, jboolean cleared)
{
    pthread_mutex_lock(&lock);
    if (board.solved != solved || board.cleared != cleared) {
        struct step step = { kind, board, { solved, cleared } };
        push(&undo_stack, &step);
        redo_stack.count = 0;
        board = step.after;
        write_save();
    }
    pthread_mutex_unlock(&lock);
    notify_changed(env, clazz, kind);
}

/* Moves the top step of one stack to the other, setting the board to its before (undo) or after
 * (redo) side. Nothing happens when the stack is empty. */
static void move_step(JNIEnv *env, jclass clazz, struct stack *from, struct stack *to, int undo)
{
    struct step step;
    pthread_mutex_lock(&lock);
    if (from->count == 0) {
        pthread_mutex_unlock(&lock);
        return;
    }
    step = from->steps[--from->count];
    push(to, &step);
    board = undo ? step.before : step.after;
    write_save();
    pthread_mutex_unlock(&lock);
    notify_changed(env, clazz, step.kind);
}

/* Calls a Java method that takes no argument and returns an object: a static one of clazz, or one
 * of object when it is not NULL. NULL with an exception pending when Java fails. */
static jobject call(JNIEnv *env, jclass clazz, jobject object, const char *name, const char *sig)
{
    jmethodID method = object != NULL ? (*env)->GetMethodID(env, clazz, name, sig)
                                      : (*env)->GetStaticMethodID(env, clazz, name, sig);
    if (method == NULL) return NULL;
    return object != NULL ? (*env)->CallObjectMethod(env, object, method)
                          : (*env)->CallStaticObjectMethod(env, clazz, method);
}

/* Puts the playing puzzle's save path in path, "" when Java knows no playing volume (see the top
 * comment). Returns 0 with an exception pending when Java fails. */
static int get_save_path(JNIEnv *env, const char *id, char *path, size_t size)
{
    jclass utils = (*env)->FindClass(env, "com/valvodex/generic/GenAppUtils");
    jstring root = utils != NULL ? call(env, utils, NULL, "getDataDirRoot", "()Ljava/lang/String;") : NULL;
    jclass manager_class = root != NULL ? (*env)->FindClass(env, "com/valvodex/generic/GenVolumesManager") : NULL;
    jobject manager = manager_class != NULL ? call(env, manager_class, NULL, "getSharedManager",
                                                   "()Lcom/valvodex/generic/GenVolumesManager;") : NULL;
    jstring volume = manager != NULL ? call(env, manager_class, manager, "getPlayingVolumeId", "()Ljava/lang/String;") : NULL;
    const char *root_chars, *volume_chars;

    path[0] = '\0';
    if (volume == NULL) return !(*env)->ExceptionCheck(env);
    if ((root_chars = (*env)->GetStringUTFChars(env, root, NULL)) == NULL) return 0;
    if ((volume_chars = (*env)->GetStringUTFChars(env, volume, NULL)) != NULL) {
        snprintf(path, size, "%s/%s/%s/save.xml", root_chars, volume_chars, id);
        (*env)->ReleaseStringUTFChars(env, volume, volume_chars);
    }
    (*env)->ReleaseStringUTFChars(env, root, root_chars);
    return volume_chars != NULL;
}

/* The text of a file, malloc'ed, or NULL when there is no such file. */
static char *read_file(const char *path)
{
    FILE *file = fopen(path, "r");
    char *text = NULL;
    long size;
    if (file == NULL) return NULL;
    if (fseek(file, 0, SEEK_END) == 0 && (size = ftell(file)) >= 0 && fseek(file, 0, SEEK_SET) == 0
            && (text = malloc(size + 1)) != NULL)
        text[fread(text, 1, size, file)] = '\0';
    fclose(file);
    return text;
}

/* Reads the solved flag and the total of a save's tag, and leaves in place of the save's text the
 * paths inside its solution element ("" when it has none). */
static void parse_save(char *save, jboolean *solved, jlong *total)
{
    char *tag = strstr(save, "<save"), *tag_end = NULL, *attribute, *solution = NULL, *end = NULL;
    size_t length = 0;
    if (tag != NULL && (tag_end = strchr(tag, '>')) != NULL) {
        attribute = strstr(tag, "solved=\"true\"");
        *solved = (attribute != NULL && attribute < tag_end) ? JNI_TRUE : JNI_FALSE;
        attribute = strstr(tag, "total=\"");
        *total = (attribute != NULL && attribute < tag_end) ? strtoll(attribute + 7, NULL, 10) : 0;
        solution = strstr(tag_end, "<solution");
    }
    if (solution != NULL && (solution = strchr(solution, '>')) != NULL && solution[-1] != '/'
            && (end = strstr(solution, "</solution>")) != NULL) {
        length = (size_t) (end - solution - 1);
        memmove(save, solution + 1, length);
    }
    save[length] = '\0';
}

JNIEXPORT jboolean JNICALL
Java_com_valvodex_generic_GenAppUtils_isRuntimeArch64(JNIEnv *env, jclass clazz)
{
    (void) env; (void) clazz;
    return sizeof(void *) == 8 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeIsSolved(JNIEnv *env, jclass clazz)
{
    jboolean solved;
    (void) env; (void) clazz;
    pthread_mutex_lock(&lock);
    solved = board.solved;
    pthread_mutex_unlock(&lock);
    return solved;
}

JNIEXPORT jboolean JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeIsCleared(JNIEnv *env, jclass clazz)
{
    jboolean cleared;
    (void) env; (void) clazz;
    pthread_mutex_lock(&lock);
    cleared = board.cleared;
    pthread_mutex_unlock(&lock);
    return cleared;
}

JNIEXPORT jboolean JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeHasUndo(JNIEnv *env, jclass clazz)
{
    jboolean has;
    (void) env; (void) clazz;
    pthread_mutex_lock(&lock);
    has = undo_stack.count > 0 ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return has;
}

JNIEXPORT jboolean JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeHasRedo(JNIEnv *env, jclass clazz)
{
    jboolean has;
    (void) env; (void) clazz;
    pthread_mutex_lock(&lock);
    has = redo_stack.count > 0 ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return has;
}

/* Seconds since nativeSetPuzzle, on from the loaded save's total. */
JNIEXPORT jlong JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeGetPlayTime(JNIEnv *env, jclass clazz)
{
    jlong seconds;
    (void) env; (void) clazz;
    pthread_mutex_lock(&lock);
    seconds = play_time();
    pthread_mutex_unlock(&lock);
    return seconds;
}

JNIEXPORT jint JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeGetErrorsCount(JNIEnv *env, jclass clazz)
{
    (void) env; (void) clazz;
    return 0;
}

/* No errors to mark. */
JNIEXPORT void JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeShowErrors(JNIEnv *env, jclass clazz)
{
    (void) env; (void) clazz;
}

/* There are no errors to fix: the board stays as it is, so no step is recorded. */
JNIEXPORT void JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeFixErrors(JNIEnv *env, jclass clazz)
{
    notify_changed(env, clazz, NATIVE_CHANGE_EXTRA);
}

/* No hint to draw. */
JNIEXPORT void JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeShowAssistant(JNIEnv *env, jclass clazz)
{
    (void) env; (void) clazz;
}

JNIEXPORT jint JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeGetNextMoveHintCategory(JNIEnv *env, jclass clazz)
{
    return Java_com_valvodex_generic_GenPuzzleActivity_nativeIsSolved(env, clazz) ? -1 : 0;
}

/* Loads a puzzle with no steps: the board of its save, cleared when the save has neither the solved
 * flag nor paths, and the play time going on from its total; without a save a cleared, unsolved
 * board and the play time from 0. Ends with NATIVE_CHANGE_NONE, which fades the load overlay. */
JNIEXPORT void JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeSetPuzzle(JNIEnv *env, jclass clazz, jstring puzzleId)
{
    char path[PATH_MAX];
    char *save = NULL;
    jboolean solved = JNI_FALSE;
    jlong total = 0;
    const char *id = (*env)->GetStringUTFChars(env, puzzleId, NULL);
    if (id == NULL) return;                          /* exception pending */
    if (!get_save_path(env, id, path, sizeof path)) {
        (*env)->ReleaseStringUTFChars(env, puzzleId, id);
        return;                                      /* exception pending */
    }
    if (path[0] != '\0' && (save = read_file(path)) != NULL) parse_save(save, &solved, &total);
    pthread_mutex_lock(&lock);
    snprintf(puzzle_id, sizeof puzzle_id, "%s", id);
    strcpy(save_path, path);
    free(paths);
    paths = save;
    board.solved = solved;
    board.cleared = (!solved && (save == NULL || strstr(save, "<path") == NULL)) ? JNI_TRUE : JNI_FALSE;
    undo_stack.count = 0;
    redo_stack.count = 0;
    clock_gettime(CLOCK_MONOTONIC, &start_time);
    start_time.tv_sec -= total;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, puzzleId, id);

    notify_changed(env, clazz, NATIVE_CHANGE_LOADED);
    if ((*env)->ExceptionCheck(env)) return;
    notify_changed(env, clazz, NATIVE_CHANGE_NONE);
}

JNIEXPORT void JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeSetBottomInset(JNIEnv *env, jclass clazz, jint bottomInset)
{
    (void) env; (void) clazz;
    pthread_mutex_lock(&lock);
    bottom_inset = bottomInset;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeGetBottomInset(JNIEnv *env, jclass clazz)
{
    jint inset;
    (void) env; (void) clazz;
    pthread_mutex_lock(&lock);
    inset = bottom_inset;
    pthread_mutex_unlock(&lock);
    return inset;
}

JNIEXPORT void JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeRestart(JNIEnv *env, jclass clazz)
{
    take_step(env, clazz, NATIVE_CHANGE_CLEAR, JNI_FALSE, JNI_TRUE);
}

/* An undone or redone step calls back with the kind of that step. */
JNIEXPORT void JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeUndo(JNIEnv *env, jclass clazz)
{
    move_step(env, clazz, &undo_stack, &redo_stack, 1);
}

JNIEXPORT void JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeRedo(JNIEnv *env, jclass clazz)
{
    move_step(env, clazz, &redo_stack, &undo_stack, 0);
}

JNIEXPORT void JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeSolve(JNIEnv *env, jclass clazz)
{
    take_step(env, clazz, NATIVE_CHANGE_SOLVE, JNI_TRUE, JNI_FALSE);
}

/* Nothing to pause or hide while the actions screen shows. */
JNIEXPORT void JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeActionsShowed(JNIEnv *env, jclass clazz)
{
    (void) env; (void) clazz;
}

/* No setting changes what this board shows. */
JNIEXPORT void JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeSettingsChanged(JNIEnv *env, jclass clazz)
{
    (void) env; (void) clazz;
}
