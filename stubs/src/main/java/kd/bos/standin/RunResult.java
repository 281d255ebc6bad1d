/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a run of the {@link Runner} gave back: the printed text, and per step what the host call returned
 * (an OperationResult, a ConvertOperationResult, the form's view, the report's rows, a method's return
 * value, the printed bills) or the exception it threw.
 */
public final class RunResult {

    private final String name;
    private final List<Step> steps = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();

    RunResult(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The text the run printed. */
    public String getText() {
        return text.toString();
    }

    public List<Step> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    /** The step at the position (0 is the first step). */
    public Step step(int index) {
        return steps.get(index);
    }

    /** The first step of the title. */
    public Step step(String title) {
        for (Step s : steps) {
            if (title.equals(s.getTitle())) {
                return s;
            }
        }
        throw new IllegalArgumentException("No step titled " + title + " in " + name);
    }

    StringBuilder text() {
        return text;
    }

    void add(Step step) {
        steps.add(step);
    }

    /** One step of a run. */
    public static final class Step {

        private final int number;
        private final String kind;
        private final String title;
        private Object value;
        private Throwable error;
        private final List<Object> shown = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();

        Step(int number, String kind, String title) {
            this.number = number;
            this.kind = kind;
            this.title = title;
        }

        /** 1 for the first step. */
        public int getNumber() {
            return number;
        }

        /** operate, push, form, report, task, call or print. */
        public String getKind() {
            return kind;
        }

        public String getTitle() {
            return title;
        }

        /** What the host call returned (see the class comment); null for a void method. */
        public Object getValue() {
            return value;
        }

        /** The value as the given type. */
        public <T> T getValue(Class<T> type) {
            return type.cast(value);
        }

        /** The exception the call threw, or null. */
        public Throwable getError() {
            return error;
        }

        /** The bills (DynamicObject) printed by the step's "show". */
        public List<Object> getShown() {
            return shown;
        }

        /** The text printed for this step. */
        public String getText() {
            return text.toString();
        }

        void setValue(Object value) {
            this.value = value;
        }

        void setError(Throwable error) {
            this.error = error;
        }

        StringBuilder text() {
            return text;
        }

        @Override
        public String toString() {
            return number + ". " + title;
        }
    }
}
