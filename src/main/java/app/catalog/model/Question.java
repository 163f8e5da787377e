/*
 * Models one product question: its type, title, hint, required and visible flags, the choices
 * offered, the answers given and an optional default choice. Product reads these through
 * getRequired, isOptional, isVisible, getDefaultChoice and getChoices to decide whether a
 * selection is complete.
 */
package app.catalog.model;

import java.util.ArrayList;
import java.util.List;

public class Question {

    private String id;
    private String title;
    private String hint;
    /**
     * answers starts as an empty list but choices starts null; addAnswer and addChoice each create
     * their list when it is null, while getChoices still returns null if no choice was ever added.
     */
    private List<Choice> answers = new ArrayList<>();
    private List<Choice> choices;
    /**
     * All three flags start false, so a new question is optional and not visible until set.
     */
    private boolean required, visible, checked = false;
    private QuestionType type;
    /**
     * Null until setDefaultChoice; Product treats a null default as an unanswered question.
     */
    private Choice defaultChoice;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public QuestionType getType() {
        return type;
    }

    public List<Choice> getAnswers() {
        return answers;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getId() {
        return id;
    }

    public Choice getDefaultChoice() {
        return defaultChoice;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    public String getHint() {
        return hint;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isChecked() {
        return checked;
    }

    public Boolean getRequired() {
        return required;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAnswers(List<Choice> answers) {
        this.answers = answers;
    }

    public void addAnswer(Choice answer) {
        if (this.answers==null){
            answers = new ArrayList<>();
        }
        this.answers.add(answer);
    }

    public void setType(QuestionType type) {
        this.type = type;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void addChoice(Choice choice) {
        if (this.choices==null){
            choices = new ArrayList<>();
        }
        this.choices.add(choice);
    }

    public void setCaption(String caption) {

    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setDefaultChoice(Choice defaultChoice) {
        this.defaultChoice = defaultChoice;
    }

    public enum QuestionType {
        TEXT_INPUT, RADIO_BUTTON, CHECK_BOX,
        GENERAL_PICKER, DATE_TIME_PICKER, DATE, IMAGE
    }

    /**
     * Always the inverse of required, returned boxed.
     */
    public Boolean isOptional() {
        return !this.required;
    }
}
