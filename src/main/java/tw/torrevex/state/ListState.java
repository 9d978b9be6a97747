package tw.torrevex.state;

import tw.torrevex.dictionary.WordComposer;

/**
 * A list shown with nothing being composed (associated words, symbols): superscript keys and
 * Enter pick from it, arrows move, and any other key closes it and is handled as in idle.
 */
abstract class ListState extends State {

    @Override
    State handle(KeyEvent event) {
        if (service.getCandidateView().getCandidates() == null) {
            return IdleState.INSTANCE.handle(event);
        }
        switch (event.type) {
            case KeyEvent.SUPERSCRIPT:
                if (service.getCandidateDropDownView().pickHkbSelectedCandidate(event.code)) {
                    // A pick may move the machine to another state, so the current state is
                    // returned instead of this.
                    return StateMachine.instance.getCurrentState();
                }
                // No candidate was picked with that key, so the list stays open.
                return this;
            case KeyEvent.ENTER:
                service.getCandidateView().pickCurrentSelectedCandidate();
                return StateMachine.instance.getCurrentState();
            case KeyEvent.NAVIGATION:
                service.processSuperscriptEnabler(event);
                return this;
            default:
                // The composer is reset and the text committed, so the list closes before idle
                // handles the key.
                WordComposer.instance.reset(true);
                service.commitTyped();
                return IdleState.INSTANCE.handle(event);
        }
    }
}
