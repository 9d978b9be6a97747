package tw.torrevex.winsrv;

/**
 * What the reply does with the candidate list: HIDE sends "cands": null, SET sends the window.
 */
enum CandsAction {
    NONE, // no cands key in the reply
    HIDE,
    SET
}
