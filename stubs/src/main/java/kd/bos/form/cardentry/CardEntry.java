/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/**
 * An entry shown as cards.
 */
public class CardEntry extends EntryGrid {
}
