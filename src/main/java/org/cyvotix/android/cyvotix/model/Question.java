/*
 * Models a question decoded from JSON by Gson: a numeric type code, a label, a comma-separated
 * sequence and a raw JSON array of choice values, plus state kept on the client such as collapse,
 * auto-increment settings and the current answer. getType maps the code to the Type enum, and the
 * value array is decoded on demand into strings or image records. The answer classes are inner,
 * not static, so each one is created through a Question instance and reads that question's type
 * and values. OptionAnswer resolves its text in its constructor, so the question's values must
 * already be in place when it is built.
 */
package org.cyvotix.android.cyvotix.model;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.cyvotix.android.cyvotix.App;

public final class Question {

    /**
     * Anonymous TypeToken subclasses keep the full generic list type at runtime, which Gson needs
     * in order to build the element objects; a plain ArrayList.class would lose the element type.
     */
    private static final TypeToken<ArrayList<QuestionImage>> QUESTION_IMAGES = new TypeToken<ArrayList<QuestionImage>>() {
    };
    private static final TypeToken<ArrayList<String>> QUESTION_STRING = new TypeToken<ArrayList<String>>() {
    };

    /**
     * Numeric type code matched against the Type ids by getType; a code with no match reads as
     * UNKNOWN.
     */
    @SerializedName("value_type")
    private final long mValueType;

    @SerializedName("id")
    private final long mId;

    @SerializedName("is_deleted")
    private final boolean mDeleted;

    /**
     * Raw array of choice values; OptionAnswer reads it as strings for TEXT questions and as image
     * objects for IMAGE questions.
     */
    @SerializedName("value")
    private final JsonArray mAnswers;

    @SerializedName("label")
    private final String mLabel;

    @SerializedName("updated_at")
    private final Date mUpdated;

    @SerializedName("created_at")
    private final Date mCreated;

    @SerializedName("sequence")
    private final String mSequence;

    /**
     * Transient, so Gson with default settings neither writes nor reads it; the current answer
     * lives only in memory.
     */
    private transient BaseAnswer mAnswer;


    @Expose(serialize = false, deserialize = false)
    private boolean mCollapsed = true;

    @Expose(serialize = false, deserialize = false)
    private boolean mAutoIncrement = false;

    /**
     * Each question starts with from 1, to 10, repeat 1 and run 0.
     */
    @Expose(serialize = false, deserialize = false)
    private IncrementInfo mIncrementInfo = new IncrementInfo(1, 10, 1);

    @SerializedName("remember")
    private boolean mRemember;

    public BaseAnswer getAnswer() {
        return mAnswer;
    }

    public void setAnswer(BaseAnswer answer) {
        mAnswer = answer;
    }

    public Question(long valueType, long id, boolean deleted, JsonArray answers, String label, Date updated, Date created, String sequence) {
        mValueType = valueType;
        mId = id;
        mDeleted = deleted;
        mAnswers = answers;
        mLabel = label;
        mUpdated = updated;
        mCreated = created;
        mSequence = sequence;
        mCollapsed = true;
    }

    /**
     * Scans the constants and compares the long code with each int id. A code of 3 yields IMAGE
     * even though CUSTOM, with 2, is declared before it, and a code of 7 yields UNKNOWN. This is
     * the same matching as Type.fromInt, but applied to the long field.
     */
    public Type getType() {
        Type type = Type.UNKNOWN;
        for (Type t : Type.values()) {
            if (mValueType == t.getId()) {
                type = t;
                break;
            }
        }
        return type;
    }

    public Date getCreated() {
        return mCreated;
    }

    public Date getUpdated() {
        return mUpdated;
    }

    public String getLabel() {
        return mLabel;
    }

    public JsonArray getAnswers() {
        return mAnswers;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public long getId() {
        return mId;
    }

    public String getSequence() {
        return mSequence;
    }

    /**
     * Splits on commas and parses each piece with Integer.valueOf, which does not trim. "2,0,1"
     * gives {2, 0, 1}, while "2, 0" or an empty string fails on one piece, so after the stack
     * trace is printed the whole result is an empty array. A null sequence also gives an empty
     * array.
     */
    public int[] getSequenceInt() {
        if (mSequence == null) {
            return new int[0];
        }
        ArrayList<Integer> ints = new ArrayList<>();
        try {
            String[] split = mSequence.split(",");
            for (String string : split) {
                ints.add(Integer.valueOf(string));
            }
            Integer[] integers = ints.toArray(new Integer[0]);
            int[] intArray = new int[integers.length];
            for (int i = 0; i < integers.length; i++) {
                intArray[i] = integers[i];
            }
            return intArray;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return new int[0];

    }

    /**
     * Decodes the raw array into a new list on each call. If decoding throws, the exception is
     * printed and the list comes back empty, so callers never get null.
     */
    public ArrayList<QuestionImage> valuesAsImages() {
        ArrayList<QuestionImage> list = new ArrayList<>();
        try {
            list.addAll(App.GSON.fromJson(mAnswers, QUESTION_IMAGES.getType()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Follows the same pattern as valuesAsImages but for plain strings; an array that holds image
     * objects fails to decode here and yields an empty list.
     */
    public ArrayList<String> valuesAsStringArray() {
        ArrayList<String> strings = new ArrayList<>();
        try {
            strings.addAll(App.GSON.fromJson(mAnswers, QUESTION_STRING.getType()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strings;
    }

    public boolean isCollapsed() {
        return mCollapsed;
    }

    public void setCollapsed(boolean collapsed) {
        mCollapsed = collapsed;
    }

    public boolean isAutoIncrement() {
        return mAutoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        mAutoIncrement = autoIncrement;
    }

    public IncrementInfo getIncrementInfo() {
        return mIncrementInfo;
    }

    public void setIncrementInfo(IncrementInfo incrementInfo) {
        mIncrementInfo = incrementInfo;
    }

    public boolean isRemember() {
        return mRemember;
    }

    public void setRemember(boolean remember) {
        mRemember = remember;
    }

    /**
     * Base of every answer kind; the answered flag starts false and changes only when a caller
     * sets it.
     */
    public abstract class BaseAnswer {
        private boolean mAnswered = false;

        public abstract String encode();

        /**
         * Defaults to the encoded value; PhotoAnswer overrides this with fixed text.
         */
        public String getHumanReadable() {
            return encode();
        }

        public boolean isAnswered() {
            return mAnswered;
        }

        public void setAnswered(boolean answered) {
            mAnswered = answered;
        }
    }

    /**
     * Holds free-form text and encodes it unchanged.
     */
    public final class CustomAnswer extends BaseAnswer {
        private final String mContent;

        public CustomAnswer(String content) {

            this.mContent = content;
        }

        public String encode() {
            return mContent;
        }

    }

    public final class PhotoAnswer extends BaseAnswer {

        private File mImageFile;

        public File getImageFile() {
            return mImageFile;
        }

        public void setImageFile(File imageFile) {
            mImageFile = imageFile;
        }

        @Override
        public String encode() {
            if (mImageFile != null) {
                return "file://" + mImageFile.getAbsolutePath();
            }
            return "";
        }

        @Override
        public String getHumanReadable() {
            return mImageFile != null ? "Picture Taken" : "No Picture Taken";
        }
    }

    public final class OptionAnswer extends BaseAnswer {
        private final String mStringValue;
        private final int mId;
        private int mSelectedSequenceIndex;

        public int getId() {
            return mId;
        }

        /**
         * Resolves the option's text once, from the enclosing question's type and values, with id
         * used as an index into those values. With values ["Yes", "No"] on a TEXT question, id 1
         * gives "No" while id 2 or -1 gives "". IMAGE questions take the image record's answer
         * field, and every other type gives "".
         */
        public OptionAnswer(int id) {
            mId = id;
            String stringValue;
            switch (getType()) {
                case TEXT: {
                    stringValue = valuesAsStringArray() != null &&
                            valuesAsStringArray().size() > id && id >= 0
                            ? valuesAsStringArray().get(id) : "";
                    break;
                }
                case IMAGE: {
                    stringValue = valuesAsImages() != null &&
                            valuesAsImages().size() > id && id >= 0
                            ? valuesAsImages().get(id).getAnswer() : "";
                    break;
                }
                default:
                    stringValue = "";
            }
            mStringValue = stringValue;
        }

        public String encode() {
            return mStringValue;
        }

        public int getSelectedSequenceIndex() {
            return mSelectedSequenceIndex;
        }

        public void setSelectedSequenceIndex(int selectedSequenceIndex) {
            mSelectedSequenceIndex = selectedSequenceIndex;
        }
    }

    /**
     * Each constant pairs the numeric code used by value_type with the text shown when a question
     * of that type has no answer. Matching uses the code, not the declaration order.
     */
    public enum Type {
        TEXT("No Answer", 1),
        IMAGE("No Answer", 3),
        CUSTOM("No Answer", 2),
        PHOTO("No Picture Taken", 4),
        UNKNOWN("None", -1);
        private final String mNone;

        public int getId() {
            return mId;
        }

        private final int mId;

        Type(String none, int id) {
            mNone = none;
            mId = id;
        }

        /**
         * Returns the first constant whose id equals the argument, or UNKNOWN when none does; for
         * example, fromInt(4) is PHOTO.
         */
        public static Type fromInt(int id) {
            for (Type type : Type.values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        public String getNotAnsweredText() {
            return mNone;
        }
    }

    /**
     * One image choice, with three image sizes plus the answer string that OptionAnswer encodes
     * for IMAGE questions.
     */
    public static final class QuestionImage {

        @SerializedName("thumb")
        private final String mThumb;

        @SerializedName("medium")
        private final String mMedium;

        @SerializedName("large")
        private final String mLarge;

        @SerializedName("answer")
        private final String mAnswer;


        public QuestionImage(String answer, String thumb, String medium, String large) {
            mAnswer = answer;
            mThumb = thumb;
            mMedium = medium;
            mLarge = large;
        }

        public String getThumb() {
            return mThumb;
        }

        public String getMedium() {
            return mMedium;
        }

        public String getLarge() {
            return mLarge;
        }

        public String getAnswer() {
            return mAnswer;
        }
    }

    /**
     * Mutable from, to and repeat settings with a run counter that starts at 0. The class enforces
     * no relation among them, such as from not exceeding to.
     */
    public static final class IncrementInfo {
        private int mFrom;
        private int mTo;
        private int mRepeat;
        private int mRun = 0;


        public int getFrom() {
            return mFrom;
        }

        public int getTo() {
            return mTo;
        }

        public int getRepeat() {
            return mRepeat;
        }

        public void setFrom(int from) {
            mFrom = from;
        }

        public void setTo(int to) {
            mTo = to;
        }

        public void setRepeat(int repeat) {
            mRepeat = repeat;
        }

        public int getRun() {
            return mRun;
        }

        public void setRun(int run) {
            mRun = run;
        }

        public IncrementInfo(int from, int to, int repeat) {

            mFrom = from;
            mTo = to;
            mRepeat = repeat;
        }
    }
}
