/*
 * Singleton that runs a fretboard note quiz and a tuner on top of one PitchDetector. configure
 * reads preferences into settings, builds the (string, note) candidates, chooses the state and
 * creates the countdown timer; startQuiz and startTuner rely on the listener and timer it sets.
 * Detector pitches are posted to the main thread through listener.runOnMainThread and routed by
 * state, to the tuner logic in TUNER or to answer checking in QUIZING_NOTE, which records stats
 * and after 500 ms moves on or resumes listening. Missed positions go onto a small stack so every
 * other question can replay one, and timer expiry counts as a wrong answer.
 */
package com.velmeto.fbquiz.main;

import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import model.NotePosition;
import model.StringTuning;
import stats.QuizStats;
import app.util.GuitarTunings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class QuizEngine {

    /**
     * Indexed by the "session" preference (default 2 gives 50 answers); 0 means an unlimited
     * session, which the session checks and recordAnswer treat as no limit.
     */
    private static final int[] SESSION_LIMITS = {0, 30, 50, 100};

    public enum QuizState {
        TUNER, QUIZING_NOTE, PAUSED, INVALID;
    }

    public enum NoteNameStyle {
        ABC, DOREMI, GLYPH
    }

    public interface QuizListener {
        void clearFeedback();
        void showQuestion(int string, NotePosition note, int waitSeconds);
        void onCorrectAnswer();
        void onWrongAnswer();
        void onQuizUpdated();
        void onTimerTick();
        void onPaused();
        void runOnMainThread(Runnable r);
        void onInvalid();
        void onNoteChanged();
        void onTunerStarted();
        void onQuizStarted();
    }

    private boolean useSharps;
    private boolean leftHanded;
    private NoteNameStyle noteNames;

    private int sessionSize;

    private StringTuning tuning;
    private int fretsLow;
    private int fretsHigh;
    private int waitSeconds;
    /**
     * Each entry pairs a string index with an absolute note number.
     */
    private List<Candidate> candidates;

    /**
     * -1 means no string chosen yet; nextNote and onTunerPitch set it.
     */
    private int currentString = -1;
    private int currentCents = 0;
    private NotePosition currentNote = null;
    /**
     * 0 means no guess yet; otherwise the note number last judged.
     */
    private int guessNote = 0;

    private boolean answered = false;

    private volatile CountDownTimer timer = null;
    private QuizListener listener = null;
    /**
     * Last note and cents sent to the tuner listener, used to suppress identical readings;
     * nextNote resets the note to -1.
     */
    private int lastTunerNote = -1;
    private int lastTunerCents = 0;
    /**
     * Toggled by every nextNote; when true, the next question first tries a pair popped from
     * history. A miss sets it false, so the following question is random and the one after replays
     * a miss.
     */
    private boolean alternate = false;
    /**
     * A wrong reading counts only if it lies within one semitone of the previous wrong reading
     * stored here.
     */
    private int pendingNote = 0;
    private float lastPitch = 0;
    /**
     * The note already judged for the current question, so repeated detections of it are ignored;
     * -1 per new question.
     */
    private int lastAnswer = -1;
    /**
     * Start of the question or time of the last judged guess; readings within 800 ms of it are
     * ignored.
     */
    private long lastGuessTime = -1;

    /**
     * Start index of the top pair in history, or -1 when empty; history is a stack of up to ten
     * (note, string) pairs.
     */
    private int historyIndex = -1;
    private final int[] history = new int[20];
    /**
     * Position last highlighted as missed, -1 when none.
     */
    int highlightedNote = -1;
    int highlightedString = -1;

    /**
     * One worker thread runs the detector loop; it is submitted only when the detector reports
     * stopped.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread gate: posted pitches are dropped while false, which it is during the 500 ms
     * feedback delays.
     */
    private boolean detecting = false;
    private volatile QuizState state = QuizState.PAUSED;
    private PitchDetector detector = new PitchDetector();
    private QuizStats stats = QuizStats.getInstance();

    private Candidate pickRandomCandidate() {
        // Uniform pick over the candidate list, which must be non-empty.
        return candidates.get(new Random().nextInt(candidates.size()));
    }

    private int readSessionSize(SharedPreferences prefs) {
        // Maps the stored index to an answer limit, e.g. 3 gives 100.
        return SESSION_LIMITS[prefs.getInt("session", 2)];
    }

    private boolean hasCandidates() {
        // A quiz needs at least two candidates; fewer makes configure and startQuiz switch to
        // INVALID.
        return candidates != null && candidates.size() >= 2;
    }

    /**
     * stopTimer inside pauseQuiz leaves the state PAUSED, which resumeAfterCorrect requires before
     * asking the next question 500 ms later on the main thread.
     */
    private void handleCorrect() {
        pauseQuiz();
        listener.onCorrectAnswer();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                resumeAfterCorrect();
            }
        }, 500L);
    }

    /**
     * The timer keeps running here; only the gate closes for 500 ms, after which the same question
     * listens again.
     */
    private void handleWrong() {
        resetDetecting();
        listener.onWrongAnswer();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                resumeAfterWrong();
            }
        }, 500L);
    }

    private void resetDetecting() {
        detecting = false;
    }

    private void pauseQuiz() {
        stopTimer();
        resetDetecting();
    }

    /**
     * Returns {note, string} of the top pair and pops it; on empty it also clears the highlight.
     */
    private int[] popHistory() {
        if (historyIndex < 0) {
            highlightedNote = -1;
            highlightedString = -1;
            return null;
        }
        int[] data = new int[]{history[historyIndex], history[historyIndex + 1]};
        historyIndex -= 2;
        return data;
    }

    /**
     * timer.start() restarts the full countdown each question, which is how onFinish chains into
     * the next question.
     */
    private void startQuestion() {
        if (state != QuizState.QUIZING_NOTE) return;
        resetGuess();
        startDetection();
        nextNote();
        listener.onQuizUpdated();
        timer.start();
        listener.showQuestion(currentString, currentNote, waitSeconds);
    }

    private void clearHistory() {
        historyIndex = -1;
        highlightedNote = -1;
        highlightedString = -1;
    }

    private void resumeAfterWrong() {
        listener.clearFeedback();
        // A pause or the tuner within the delay already decided what the recorder does.
        if (state != QuizState.QUIZING_NOTE) return;
        resetGuess();
        startDetection();
    }

    private void resumeAfterCorrect() {
        listener.clearFeedback();
        // A pause, the tuner or a new start within the delay stopped the recorder or left PAUSED.
        if (state != QuizState.PAUSED || detector.isStopped()) return;
        state = QuizState.QUIZING_NOTE;
        startQuestion();
    }

    /**
     * Only when the position differs from the current highlight: pushes the new miss, the previous
     * highlight, then the new miss again. With (40,1) highlighted and a miss at (45,2), later pops
     * return (45,2), (40,1), (45,2).
     */
    private void highlightFret(int note, int string) {
        if (highlightedNote != note || highlightedString != string) {
            pushHistory(note, string);
            if (highlightedNote > -1 && highlightedString > -1) {
                pushHistory(highlightedNote, highlightedString);
            }
            pushHistory(note, string);
            highlightedNote = note;
            highlightedString = string;
        }
    }

    // Stores a pair in the history buffer; ignored once the buffer is full.
    private void pushHistory(int note, int string) {
        // Index 18 is the start of the last pair, so a full stack holds ten pairs.
        if (historyIndex >= 18) {
            return;
        }
        if (historyIndex < 0) {
            historyIndex = 0;
        } else {
            historyIndex += 2;
        }
        history[historyIndex] = note;
        history[historyIndex + 1] = string;
    }

    /**
     * Converts the old single "frets_range" index into "frets_range_high"; the default 1000 means
     * the key is absent. An index outside 0–4 is removed without a replacement, so the high fret
     * falls back to 11.
     */
    private void migrateFretsRange(SharedPreferences prefs) {
        int rangeIndex = prefs.getInt("frets_range", 1000);
        if (rangeIndex < 1000) {
            SharedPreferences.Editor e = prefs.edit();
            e.remove("frets_range");
            if (rangeIndex == 0) {
                e.putInt("frets_range_high", 11);
            }
            if (rangeIndex == 1) {
                e.putInt("frets_range_high", 20);
            }
            if (rangeIndex == 2) {
                e.putInt("frets_range_high", 21);
            }
            if (rangeIndex == 3) {
                e.putInt("frets_range_high", 22);
            }
            if (rangeIndex == 4) {
                e.putInt("frets_range_high", 23);
            }
            e.apply();
        }
    }

    private static QuizEngine instance;

    private QuizEngine() {
    }

    /**
     * Created lazily; the detector callback reaches the engine through this accessor.
     */
    public static QuizEngine getInstance() {
        if (instance == null) {
            instance = new QuizEngine();
        }
        return instance;
    }

    public int getCorrectCount() {
        return stats.getCorrectCount();
    }

    public int getAnsweredCount() {
        return stats.getAnsweredCount();
    }

    public int getSessionSize() {
        return sessionSize;
    }

    public StringTuning getTuning() {
        return tuning;
    }

    public boolean isLeftHanded() {
        return leftHanded;
    }

    public boolean isUseSharps() {
        return useSharps;
    }

    public void loadStats(SharedPreferences prefs) {
        stats.load(prefs);
    }

    /**
     * Unlimited sessions never count as passed.
     */
    public boolean isSessionPassed() {
        return sessionSize > 0 && stats.getCorrectCount() > 0 && stats.getCorrectCount() >= sessionSize;
    }

    public boolean isSessionFull() {
        return sessionSize > 0 && stats.getAnsweredCount() >= sessionSize;
    }

    public NoteNameStyle getNoteNames() {
        return noteNames;
    }

    /**
     * A non-null timer means a previous configure ran, so its timer and detection are stopped
     * first. Stats reload only when the session size changed, and an INVALID initialState becomes
     * PAUSED when candidates exist.
     */
    public void configure(QuizListener listener, SharedPreferences prefs, QuizState initialState) {
        if (timer != null) {
            stopAll();
        }
        this.listener = listener;
        useSharps = prefs.getBoolean("usesharps", false);
        leftHanded = prefs.getBoolean("lefthand", false);
        migrateFretsRange(prefs);
        fretsLow = prefs.getInt("frets_range_low", 0);
        fretsHigh = prefs.getInt("frets_range_high", 11);
        int waitIdx = prefs.getInt("time_wait", 4);
        // Indexed by "time_wait"; the default 4 gives 20 seconds.
        int[] waits = new int[]{3, 5, 10, 15, 20, 30, 300};
        waitSeconds = waits[waitIdx];
        int nextSize = readSessionSize(prefs);
        boolean changed = sessionSize != nextSize;
        sessionSize = nextSize;
        if (changed) loadStats(prefs);
        int nameIdx = prefs.getInt("note_names", 0);
        if (nameIdx == 0) {
            noteNames = NoteNameStyle.ABC;
        } else if (nameIdx == 1) {
            noteNames = NoteNameStyle.DOREMI;
        } else {
            noteNames = NoteNameStyle.GLYPH;
        }
        int tuningIndex = prefs.getInt("tuning", 0);
        // Must be set before buildCandidates, which reads its open strings.
        tuning = GuitarTunings.tunings[tuningIndex];
        buildCandidates(prefs, fretsLow, fretsHigh);
        if (hasCandidates()) {
            if (initialState != QuizState.INVALID) {
                state = initialState;
            } else {
                state = QuizState.PAUSED;
            }
        } else {
            state = QuizState.INVALID;
            this.listener.onInvalid();
        }
        clearHistory();
        // Ticks every 100 ms; onFinish feeds -1 to mark a timeout as wrong, then asks the next
        // question if still quizzing.
        timer = new CountDownTimer(waitSeconds * 1000, 100) {
            @Override
            public void onFinish() {
                onQuizPitch(-1.0f);
                if (state == QuizState.QUIZING_NOTE) {
                    startQuestion();
                }
            }

            @Override
            public void onTick(long l) {
                listener.onTimerTick();
            }
        };
    }

    /**
     * True from fret 12 up: open 40 and note 52 give 12 > 11.
     */
    public boolean isHighNote() {
        if (currentNote == null || currentString < 0) {
            return false;
        }
        int open = tuning.getOpenStrings()[currentString].getNumber();
        int curr = currentNote.getNumber();
        return curr - open > 11;
    }

    /**
     * Outside a quiz, for example in the tuner, only detection stops and the state is kept.
     */
    public void pause() {
        if (state != QuizState.QUIZING_NOTE) {
            stopDetection();
            return;
        }
        state = QuizState.PAUSED;
        stopAll();
        resetGuess();
        listener.onPaused();
    }

    public void onPitch(float freq) {
        QuizState s = getState();
        if (s == QuizState.TUNER) {
            onTunerPitch(freq);
        } else if (s == QuizState.QUIZING_NOTE) {
            onQuizPitch(freq);
        }
    }

    /**
     * A finished limited session reloads stats through loadStats before the new start.
     */
    public void startQuiz(SharedPreferences prefs) {
        if (state == QuizState.QUIZING_NOTE) return;
        if (!hasCandidates()) {
            state = QuizState.INVALID;
            listener.onInvalid();
            return;
        }
        if (sessionSize > 0 && stats.getAnsweredCount() >= sessionSize) {
            loadStats(prefs);
        }
        state = QuizState.QUIZING_NOTE;
        resetGuess();
        startQuestion();
        listener.onQuizStarted();
    }

    /**
     * The state is set before stopAll so stopTimer leaves TUNER unchanged; lastPitch 0 makes the
     * first reading fail the 0.7 Hz check unless it is almost zero.
     */
    public void startTuner() {
        state = QuizState.TUNER;
        stopAll();
        lastPitch = 0;
        currentString = -1;
        currentCents = 0;
        startDetection();
        listener.onTunerStarted();
    }

    public void resetGuess() {
        guessNote = 0;
    }

    public int getCurrentString() {
        return currentString;
    }

    public int getCurrentCents() {
        return currentCents;
    }

    public QuizState getState() {
        return state;
    }

    /**
     * Picks a question lazily when none exists yet.
     */
    public NotePosition getCurrentNote() {
        if (currentNote == null) {
            resetGuess();
            nextNote();
        }
        return currentNote;
    }

    public int getGuessNote() {
        return guessNote;
    }

    /**
     * If the recorder is still running, only the gate reopens; otherwise a new recorder is set up
     * and the detector is submitted. Callbacks hop to the main thread and re-check the gate there,
     * so readings queued before a pause are dropped.
     */
    private void startDetection() {
        if (detecting) return;
        detecting = true;

        if (!detector.isStopped()) return;

        detector.initRecorder();
        detector.setListener(new PitchDetector.PitchListener() {
            @Override
            public void onPitch(final float pitch, final double amplitude) {
                listener.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (detecting) {
                            QuizEngine.getInstance().onPitch(pitch);
                        }
                    }
                });
            }
        });

        executor.execute(detector);
    }

    /**
     * Note classes 0–11 are enabled by "n<i>" keys and strings 0–5 by "str<i>". With no class
     * enabled it returns early, keeping the earlier list. Open 40 with frets 0–11 gives 40–51, one
     * note per class.
     */
    private void buildCandidates(SharedPreferences prefs, int loFret, int hiFret) {
        List<Integer> noteClasses = new ArrayList<>();
        for (int i = 0; i < 12; i += 1) {
            if (prefs.getBoolean("n" + i, true)) noteClasses.add(i);
        }
        if (noteClasses.size() < 1) return;
        candidates = new ArrayList<>();
        for (int i = 0; i < 6; i += 1) {
            if (prefs.getBoolean("str" + i, true)) {
                NotePosition open = tuning.getOpenStrings()[i];
                for (int fret = loFret; fret <= hiFret; fret += 1) {
                    int value = open.getNumber() + fret;
                    int noteClass = NotePosition.pitchClass(value);
                    if (noteClasses.contains(noteClass)) {
                        candidates.add(new Candidate(i, value));
                    }
                }
            }
        }
    }

    /**
     * Up to two re-picks avoid repeating the current question, though a repeat remains possible;
     * per-question answer state is reset and the guess clock restarts.
     */
    private void nextNote() {
        Candidate c = null;
        if (alternate) {
            int[] data = popHistory();
            if (data != null) {
                c = new Candidate(data[1], data[0]);
            }
        }
        alternate = !alternate;
        if (c == null) c = pickRandomCandidate();
        // On the first question currentString is -1, so currentNote is never read while still
        // null.
        if (currentString == c.string && currentNote.getNumber() == c.note) {
            c = pickRandomCandidate();
            if (currentString == c.string && currentNote.getNumber() == c.note)
                c = pickRandomCandidate();
        }
        currentString = c.string;
        currentNote = new NotePosition(c.note);
        lastTunerNote = -1;
        answered = false;
        lastAnswer = -1;
        lastGuessTime = System.currentTimeMillis();
    }

    private void stopDetection() {
        detector.stopRecording();
        detecting = false;
    }

    private void stopAll() {
        stopTimer();
        stopDetection();
    }

    private void onQuizPitch(float freq) {
        if (answered)
            return;
        if (currentNote == null) {
            return;
        }

        // Timeout path: highlights and records a wrong answer with no feedback delay.
        if (freq < 0) {
            lastAnswer = currentNote.getNumber();
            highlightFret(currentNote.getNumber(), currentString);
            alternate = false;
            recordAnswer(false);
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastGuessTime < 800) {
            return;
        }
        int[] data = NotePosition.fromFrequency(freq);
        // A negative note means the frequency maps to no note.
        if (data[0] < 0) {
            return;
        }
        if (data[0] == lastAnswer) {
            return;
        }
        boolean correct = data[0] == currentNote.getNumber();

        if (correct) {
            answered = true;
        } else {
            // Reading 47 after pending 45 only updates pending to 47; a following 46 or 47 then
            // counts as wrong.
            if (Math.abs(pendingNote - data[0]) > 1) {
                pendingNote = data[0];
                return;
            }
            lastAnswer = data[0];
            highlightFret(currentNote.getNumber(), currentString);
            alternate = false;
        }

        guessNote = data[0];
        if (correct) {
            handleCorrect();
        } else {
            handleWrong();
        }
        // Runs before the 500 ms delay ends, so it still records the question just answered.
        recordAnswer(correct);
        lastGuessTime = now;
    }

    /**
     * Unlimited sessions always record without onQuizUpdated; limited ones stop recording once the
     * answered count reaches the size.
     */
    private void recordAnswer(boolean correct) {
        if (sessionSize < 1) {
            stats.record(correct, currentNote.getLabel(), currentNote.getNumber(), currentString);
            return;
        }
        if (stats.getAnsweredCount() < sessionSize) {
            stats.record(correct, currentNote.getLabel(), currentNote.getNumber(), currentString);
            listener.onQuizUpdated();
        }
    }

    /**
     * Requires two consecutive readings within 0.7 Hz; when tuning.locate returns a nonzero second
     * value, cents is pinned to maxDeviation with that sign.
     */
    private void onTunerPitch(float freq) {
        float delta = Math.abs(lastPitch - freq);
        lastPitch = freq;
        if (delta > 0.7) {
            return;
        }
        int[] data = NotePosition.fromFrequency(freq);
        // An unchanged reading fires no callback.
        if (lastTunerNote == data[0] && lastTunerCents == data[1]) {
            return;
        }
        int[] located = tuning.locate(data[0]);
        if (located[1] > 0) {
            data[1] = NotePosition.maxDeviation;
        } else if (located[1] < 0) {
            data[1] = -NotePosition.maxDeviation;
        }
        currentString = located[0];
        currentNote = new NotePosition(data[0]);
        currentCents = data[1];

        lastTunerCents = data[1];
        lastTunerNote = data[0];
        listener.onNoteChanged();
    }

    /**
     * Also moves QUIZING_NOTE to PAUSED, so every path through it stops the quiz state, not only
     * the countdown.
     */
    private void stopTimer() {
        if (state == QuizState.QUIZING_NOTE) state = QuizState.PAUSED;
        timer.cancel();
    }

    /**
     * String index and absolute note number; nextNote builds one from history pairs, which are
     * stored note first.
     */
    private class Candidate {
        public int string;
        public int note;

        public Candidate(int string, int note) {
            this.string = string;
            this.note = note;
        }
    }
}
