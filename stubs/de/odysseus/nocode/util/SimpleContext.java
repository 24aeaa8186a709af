// Stand-in for the platform's shaded JUEL (de.odysseus.nocode.util.SimpleContext): hands on to JUEL's context.
package de.odysseus.nocode.util;

public class SimpleContext extends de.odysseus.el.util.SimpleContext {
}
