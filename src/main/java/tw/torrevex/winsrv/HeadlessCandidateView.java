package tw.torrevex.winsrv;

import java.util.List;

import tw.torrevex.core.CandidateDropDownView;
import tw.torrevex.core.CandidateView;
import tw.torrevex.dictionary.Phrase;
import tw.torrevex.dictionary.WordComposer;
import tw.torrevex.state.AssociationState;
import tw.torrevex.state.CandidateState;
import tw.torrevex.state.ComposingState;
import tw.torrevex.state.State;
import tw.torrevex.state.StateMachine;

/**
 * A candidate view without a window: candidate list changes are written into the {@link Reply} that
 * {@link ServerService} is currently building, and the client draws the candidate panel from it.
 */
public final class HeadlessCandidateView implements CandidateDropDownView, CandidateView {

  private final ServerService service;

  /** The list handed to {@link #setCandidates}, or null when none was set. Returned by {@link #getCandidates}. */
  private List candidates;

  /**
   * True while the candidate panel is to be shown. Starts {@code false}; set by {@link #setCandidates}
   * and cleared by {@link #endView}.
   */
  private boolean visible;

  /** The current candidate page snapshot, set by {@link #updateSnapshot}; used for selection and the
   *  superscript key lookup. Starts {@link ViewSnapshot#EMPTY}. */
  private ViewSnapshot snapshot = ViewSnapshot.EMPTY;

  HeadlessCandidateView(ServerService service) {
    this.service = service;
  }

  /**
   * Stores the current page snapshot; null stores {@link ViewSnapshot#EMPTY}.
   */
  final void updateSnapshot(ViewSnapshot snap) {
    // Keeping the field non-null lets the selection methods read sel, first and indexOfSuperKey
    // without null checks.
    snapshot = (snap != null) ? snap : ViewSnapshot.EMPTY;
  }

  /**
   * Whether the candidate panel is to be shown. Set by {@link #endView} / {@link #setCandidates}.
   */
  final boolean isVisible() {
    return visible;
  }

  /**
   * Hide the panel and clear the list, leaving a {@code HIDE} directive in the current reply.
   */
  final void endView() {
    candidates = null;
    visible = false;
    Reply current = service.currentReply();
    // With no reply being built, only the local state is cleared and nothing tells the client to
    // hide.
    if (current != null) {
      current.candsAction = CandsAction.HIDE;
      current.candsList = null;
    }
  }

  /**
   * Whether a candidate can currently be selected through the HKB, judged from the state machine's
   * states.
   */
  private static boolean isHkbSelectable() {
    // Without a state machine nothing can be selected.
    StateMachine stateMachine = StateMachine.instance;
    if (stateMachine == null) {
      return false;
    }
    State previousState = stateMachine.getPreviousState();
    // The candidate and association states are always selectable; any other state needs the extra checks
    // below.
    if (previousState != CandidateState.INSTANCE && previousState != AssociationState.INSTANCE) {
      if (previousState == ComposingState.INSTANCE) {
        return false;
      }
      if (stateMachine.getCurrentState() == CandidateState.INSTANCE && WordComposer.instance != null
          && WordComposer.instance.getPendingSymbols().length() != 0) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public final void setCandidates(List list, int current) {
    candidates = list;
    // Shown when there is a list, and also without one when the composer has typed input.
    WordComposer composer = WordComposer.instance;
    boolean torrevexLibraryUsable = (composer == null) || composer.isEmpty();
    // With no library at all, the panel shows only when there is a list.
    visible = (list != null) || !torrevexLibraryUsable;

    Reply reply = service.currentReply();
    if (reply == null) {
      return;  // no reply being built
    }
    // A hidden panel sends HIDE and no list, the same as endView.
    if (!visible) {
      reply.candsAction = CandsAction.HIDE;
      reply.candsList = null;
      return;
    }
    reply.candsAction = CandsAction.SET;
    reply.candsList = list;
    // The page base is always sent as 0; candsSel is clamped so a negative current becomes 0.
    reply.candsBase = 0;
    reply.candsSel = Math.max(current, 0);
    reply.candsComposingRow = service.getComposingTextForRow();
    reply.candsHkbSelectable = isHkbSelectable();
  }

  @Override
  public final List getCandidates() {
    return candidates;
  }

  @Override
  public final void pickCurrentSelectedCandidate() {
    if (candidates == null || candidates.isEmpty()) {
      return;
    }
    // Use the snapshot's selection, falling back to the first candidate.
    int index = (snapshot.sel >= 0) ? snapshot.sel : 0;
    Phrase chosen = Reply.candidateAt(candidates, index);
    if (chosen == null) {
      chosen = Reply.candidateAt(candidates, 0);
    }
    if (chosen != null) {
      service.pickCandidate(chosen);
    }
  }

  @Override
  public final boolean pickHkbSelectedCandidate(int vk) {
    Phrase chosen = getHkbSelectedCandidate(vk);
    if (chosen == null) {
      return false;
    }
    service.pickCandidate(chosen);
    return true;
  }

  @Override
  public final Phrase getSelectedCandidate() {
    if (candidates == null || candidates.isEmpty()) {
      return null;
    }
    int index = (snapshot.sel >= 0) ? snapshot.sel : 0;
    return Reply.candidateAt(candidates, index);
  }

  @Override
  public final Phrase getHkbSelectedCandidate(int vk) {
    if (candidates == null || candidates.isEmpty()) {
      return null;
    }
    int local = snapshot.indexOfSuperKey(vk);
    if (local < 0) {
      return null;
    }
    // Superscript keys index into the page starting at the snapshot's first candidate.
    return Reply.candidateAt(candidates, snapshot.first + local);
  }

  @Override
  public final boolean isKeyOneOfSuperscripts(int vk) {
    return snapshot.indexOfSuperKey(vk) >= 0;
  }

  // This view has no window of its own.
  @Override
  public final void hide() {
  }

  @Override
  public final boolean isShown() {
    return false;
  }
}
