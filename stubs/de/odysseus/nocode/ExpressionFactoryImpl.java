// Stand-in for the platform's shaded JUEL (de.odysseus.nocode.ExpressionFactoryImpl): hands on to JUEL's factory.
package de.odysseus.nocode;

public class ExpressionFactoryImpl extends de.odysseus.el.ExpressionFactoryImpl {
}
