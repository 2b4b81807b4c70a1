package it.brinotor.track;

/** The kind of a stretch of a track: a lift climb, or a climb or descent not matched to a known lift or run. */
public enum RunKind {
	CLIMB_TYPE, UNKNOWN_UP, UNKNOWN_DOWN
}
