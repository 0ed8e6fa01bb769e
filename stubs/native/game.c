/* Stand-in for the native library "game" (the cocos2d-x puzzle engine), which can't be had here.
 * It implements GenAppUtils.isRuntimeArch64 and the native methods of GenPuzzleActivity on a plain
 * puzzle state: the puzzle id, the solved and cleared flags, undo and redo stacks of the steps it
 * takes (solve, restart; fix errors finds none to fix), and the play time since nativeSetPuzzle. There are never
 * errors; the next move hint category is -1 once solved, else 0. Each change calls back
 * GenPuzzleActivity.onNativePuzzleChanged with its NATIVE_CHANGE_ kind.
 * Built by pom.xml: gcc -shared -fPIC -O2 -Wall -Werror -> target/native/libgame.so. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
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
    pthread_mutex_unlock(&lock);
    notify_changed(env, clazz, step.kind);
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

/* Seconds since nativeSetPuzzle. */
JNIEXPORT jlong JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeGetPlayTime(JNIEnv *env, jclass clazz)
{
    struct timespec now;
    jlong seconds;
    (void) env; (void) clazz;
    clock_gettime(CLOCK_MONOTONIC, &now);
    pthread_mutex_lock(&lock);
    seconds = (jlong) (now.tv_sec - start_time.tv_sec);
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

/* Loads a puzzle: a cleared, unsolved board with no steps, and the play time restarted. Ends with
 * NATIVE_CHANGE_NONE, which fades the load overlay. */
JNIEXPORT void JNICALL
Java_com_valvodex_generic_GenPuzzleActivity_nativeSetPuzzle(JNIEnv *env, jclass clazz, jstring puzzleId)
{
    const char *id = (*env)->GetStringUTFChars(env, puzzleId, NULL);
    if (id == NULL) return;                          /* exception pending */
    pthread_mutex_lock(&lock);
    snprintf(puzzle_id, sizeof puzzle_id, "%s", id);
    board.solved = JNI_FALSE;
    board.cleared = JNI_TRUE;
    undo_stack.count = 0;
    redo_stack.count = 0;
    clock_gettime(CLOCK_MONOTONIC, &start_time);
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
