/*
 * Builds a Project from JSON with Gson, answers one question of each kind used here, and checks
 * that encodeAnswers maps each answered question id to the text stored for it. A fifth question is
 * left unanswered, and the test also checks how an out-of-range option encodes.
 */
package org.cyvotix.android.cyvotix.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

import java.io.File;

public class AnswerEncodingTest {

    @Test
    public void answersAreEncodedByQuestionIdAsTheServerStoresThem() {
        // Five questions with ids 101 to 105; the test answers the first four and leaves 105, with
        // its single option, unanswered.
        Project project = new Gson().fromJson("{\"id\":1,\"filters\":["
                + "{\"id\":101,\"value_type\":1,\"value\":[\"Healthy\",\"Dry\"]},"
                + "{\"id\":102,\"value_type\":3,\"value\":[{\"answer\":\"Maize\",\"thumb\":\"t\"}]},"
                + "{\"id\":103,\"value_type\":2,\"value\":[]},"
                + "{\"id\":104,\"value_type\":4,\"value\":[]},"
                + "{\"id\":105,\"value_type\":1,\"value\":[\"x\"]}]}", Project.class);
        Question text = project.getQuestions().get(0);
        // OptionAnswer takes a zero-based index, so 1 picks the second option, "Dry".
        text.setAnswer(text.new OptionAnswer(1));
        Question image = project.getQuestions().get(1);
        image.setAnswer(image.new OptionAnswer(0));
        Question custom = project.getQuestions().get(2);
        custom.setAnswer(custom.new CustomAnswer("Plot 7"));
        Question photo = project.getQuestions().get(3);
        Question.PhotoAnswer picture = photo.new PhotoAnswer();
        picture.setImageFile(new File("/data/leaf.jpg"));
        photo.setAnswer(picture);
        // The unanswered question 105 is absent from the result, and the photo answer encodes as
        // the file's URI.
        assertEquals("{\"101\":\"Dry\",\"102\":\"Maize\",\"103\":\"Plot 7\",\"104\":\"file:///data/leaf.jpg\"}",
                project.encodeAnswers().toString());

        // Index 5 is past the two options of question 101, so encode returns an empty string.
        text.setAnswer(text.new OptionAnswer(5));
        assertEquals("an option out of range is empty", "", text.getAnswer().encode());
    }
}
