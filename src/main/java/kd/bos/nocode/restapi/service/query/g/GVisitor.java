package kd.bos.nocode.restapi.service.query.g;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link GParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for operations with no return type.
 */
public interface GVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link GParser#parse}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitParse(GParser.ParseContext ctx);

	/**
	 * Visit a parse tree produced by {@link GParser#filterExp}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFilterExp(GParser.FilterExpContext ctx);

	/**
	 * Visit a parse tree produced by {@link GParser#exp}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitExp(GParser.ExpContext ctx);

	/**
	 * Visit a parse tree produced by {@link GParser#compare_exp}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCompare_exp(GParser.Compare_expContext ctx);

	/**
	 * Visit a parse tree produced by {@link GParser#value_exp}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitValue_exp(GParser.Value_expContext ctx);

	/**
	 * Visit a parse tree produced by {@link GParser#fieldName}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFieldName(GParser.FieldNameContext ctx);

	/**
	 * Visit a parse tree produced by {@link GParser#compare_operator}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCompare_operator(GParser.Compare_operatorContext ctx);

	/**
	 * Visit a parse tree produced by {@link GParser#logic_operator}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitLogic_operator(GParser.Logic_operatorContext ctx);
}
