package kd.bos.nocode.restapi.service.query.g;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link GVisitor},
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 * <p>
 * define compare exp <br>
 * fieldname cmp valueExp logicExp
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */

public class GBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements GVisitor<T> {

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation returns the result of calling {@link #visitChildren} on {@code ctx}.
     */
    @Override
    public T visitParse(GParser.ParseContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation returns the result of calling {@link #visitChildren} on {@code ctx}.
     */
    @Override
    public T visitFilterExp(GParser.FilterExpContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation returns the result of calling {@link #visitChildren} on {@code ctx}.
     */
    @Override
    public T visitExp(GParser.ExpContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation returns the result of calling {@link #visitChildren} on {@code ctx}.
     */
    @Override
    public T visitCompare_exp(GParser.Compare_expContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation returns the result of calling {@link #visitChildren} on {@code ctx}.
     */
    @Override
    public T visitValue_exp(GParser.Value_expContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation returns the result of calling {@link #visitChildren} on {@code ctx}.
     */
    @Override
    public T visitFieldName(GParser.FieldNameContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation returns the result of calling {@link #visitChildren} on {@code ctx}.
     */
    @Override
    public T visitCompare_operator(GParser.Compare_operatorContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation returns the result of calling {@link #visitChildren} on {@code ctx}.
     */
    @Override
    public T visitLogic_operator(GParser.Logic_operatorContext ctx) {
        return visitChildren(ctx);
    }
}
