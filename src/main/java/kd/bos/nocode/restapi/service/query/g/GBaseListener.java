/*
 * Supplies a no-op implementation of every GListener callback so that an ANTLR parse-tree walk
 * over a GParser tree can use a subclass that overrides only the enter/exit hooks it cares about.
 * Rule-specific hooks exist for parse, filterExp, exp, compare_exp, value_exp, fieldName,
 * compare_operator and logic_operator nodes, alongside the generic ANTLR hooks. None of the
 * methods keep state, so an instance can be passed to a walker as is without effect.
 */
package kd.bos.nocode.restapi.service.query.g;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Subclasses inherit empty bodies for every hook they do not override.
 */
public class GBaseListener  implements GListener{

    @Override
    public void enterParse(GParser.ParseContext ctx) {
    }

    @Override
    public void exitParse(GParser.ParseContext ctx) {
    }

    @Override
    public void enterFilterExp(GParser.FilterExpContext ctx) {
    }

    @Override
    public void exitFilterExp(GParser.FilterExpContext ctx) {
    }

    @Override
    public void enterExp(GParser.ExpContext ctx) {
    }

    @Override
    public void exitExp(GParser.ExpContext ctx) {
    }

    @Override
    public void enterCompare_exp(GParser.Compare_expContext ctx) {
    }

    @Override
    public void exitCompare_exp(GParser.Compare_expContext ctx) {
    }

    @Override
    public void enterValue_exp(GParser.Value_expContext ctx) {
    }

    @Override
    public void exitValue_exp(GParser.Value_expContext ctx) {
    }

    @Override
    public void enterFieldName(GParser.FieldNameContext ctx) {
    }

    @Override
    public void exitFieldName(GParser.FieldNameContext ctx) {
    }

    @Override
    public void enterCompare_operator(GParser.Compare_operatorContext ctx) {
    }

    @Override
    public void exitCompare_operator(GParser.Compare_operatorContext ctx) {
    }

    @Override
    public void enterLogic_operator(GParser.Logic_operatorContext ctx) {
    }

    @Override
    public void exitLogic_operator(GParser.Logic_operatorContext ctx) {
    }

    /**
     * ANTLR's ParseTreeWalker calls this before the rule-specific enter method for every rule
     * node.
     */
    @Override
    public void enterEveryRule(ParserRuleContext ruleContext) {

    }

    /**
     * The walker calls this after the rule-specific exit method, so it sees each rule node last.
     */
    @Override
    public void exitEveryRule(ParserRuleContext ruleContext) {

    }

    @Override
    public void visitTerminal(TerminalNode terminalNode) {

    }

    /**
     * Receives nodes that ANTLR inserted during error recovery; leaving it empty ignores syntax
     * errors during the walk.
     */
    @Override
    public void visitErrorNode(ErrorNode errorNode) {

    }
}
