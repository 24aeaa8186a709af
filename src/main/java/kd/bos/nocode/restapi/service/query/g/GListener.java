package kd.bos.nocode.restapi.service.query.g;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link GParser}.
 */
public interface GListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link GParser#parse}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterParse(GParser.ParseContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#parse}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitParse(GParser.ParseContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#filterExp}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFilterExp(GParser.FilterExpContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#filterExp}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFilterExp(GParser.FilterExpContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#exp}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterExp(GParser.ExpContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#exp}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitExp(GParser.ExpContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#compare_exp}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCompare_exp(GParser.Compare_expContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#compare_exp}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCompare_exp(GParser.Compare_expContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#value_exp}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterValue_exp(GParser.Value_expContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#value_exp}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitValue_exp(GParser.Value_expContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#fieldName}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFieldName(GParser.FieldNameContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#fieldName}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFieldName(GParser.FieldNameContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#compare_operator}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCompare_operator(GParser.Compare_operatorContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#compare_operator}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCompare_operator(GParser.Compare_operatorContext ctx);

	/**
	 * Enter a parse tree produced by {@link GParser#logic_operator}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterLogic_operator(GParser.Logic_operatorContext ctx);

	/**
	 * Exit a parse tree produced by {@link GParser#logic_operator}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitLogic_operator(GParser.Logic_operatorContext ctx);
}
