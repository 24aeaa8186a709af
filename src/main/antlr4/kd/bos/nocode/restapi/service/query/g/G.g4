/*
 * Filter expression language of the REST API (the "filter" parameter and the
 * strings built by RestApiFilterBuilder), read by FilterVisitor.
 *
 *   filter     := exp?
 *   exp        := '(' exp ')' | compare | exp AND exp | exp OR exp   (AND binds tighter than OR)
 *   compare    := fieldName operator value
 *   fieldName  := name ('.' name)*                   e.g. creator.name, fbasedataid_id
 *   operator   := EQ NQ BT LT BQ LQ IN NI CS BG NC   (see FilterVisitor.operators)
 *   value      := 'text' | "text" | bare word/number | list a,b,c | (value) | nothing
 *
 * Keywords (operators, AND, OR) are case-insensitive. Whitespace is ignored.
 * FilterVisitor takes value_exp().getText(): the value's tokens without the
 * whitespace between them, so "(1, 2)" reads "(1,2)" and the surrounding quotes
 * of a quoted value are stripped by FilterVisitor.replaceQuotes. Quoted strings
 * have no escapes (nothing unescapes them): a single-quoted string may contain
 * double quotes and vice versa.
 *
 * Generated with listener and visitor off (GListener, GVisitor and their base
 * classes are hand-kept files). So that GVisitor.visitXxx / GListener.enterXxx
 * are still dispatched by ParseTree.accept and ParseTreeWalker, every context
 * extends GRuleContext below, which does what the generated accept/enterRule/
 * exitRule methods would do.
 */
grammar G;

options {
    caseInsensitive = true;
    contextSuperClass = GRuleContext;
}

@parser::members {
    /**
     * A filter with syntax errors would otherwise reach FilterVisitor as ANTLR repaired it (a missing ')' or
     * operand made up, extra tokens dropped) and quietly filter on something else. Instead its filterExp
     * becomes one exp that holds the filter's whole text and no comparison, logic operator or '(',
     * which FilterVisitor.visitExp answers with its own error, as callers such as
     * AbstractFilterBuilder.checkFilter expect of a filter that does not parse.
     */
    private void whenMalformed(ParseContext ctx) {
        FilterExpContext filter = ctx.filterExp();
        if (getNumberOfSyntaxErrors() == 0 || filter == null) {
            return;
        }
        CommonToken text = new CommonToken(Token.INVALID_TYPE, _input.getTokenSource().getInputStream().toString());
        ExpContext exp = new ExpContext(filter, filter.invokingState);
        exp.addErrorNode(createErrorNode(exp, text));
        filter.children = null;
        filter.addChild(exp);
    }

    /** Base of every rule context: dispatches visitors and listeners to GVisitor / GListener. */
    public static class GRuleContext extends ParserRuleContext {
        public GRuleContext() {
        }

        public GRuleContext(ParserRuleContext parent, int invokingStateNumber) {
            super(parent, invokingStateNumber);
        }

        @Override
        public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
            if (visitor instanceof GVisitor) {
                GVisitor<? extends T> v = (GVisitor<? extends T>) visitor;
                switch (getRuleIndex()) {
                    case RULE_parse: return v.visitParse((ParseContext) this);
                    case RULE_filterExp: return v.visitFilterExp((FilterExpContext) this);
                    case RULE_exp: return v.visitExp((ExpContext) this);
                    case RULE_compare_exp: return v.visitCompare_exp((Compare_expContext) this);
                    case RULE_value_exp: return v.visitValue_exp((Value_expContext) this);
                    case RULE_fieldName: return v.visitFieldName((FieldNameContext) this);
                    case RULE_compare_operator: return v.visitCompare_operator((Compare_operatorContext) this);
                    case RULE_logic_operator: return v.visitLogic_operator((Logic_operatorContext) this);
                    default: break;
                }
            }
            return visitor.visitChildren(this);
        }

        @Override
        public void enterRule(ParseTreeListener listener) {
            if (listener instanceof GListener) {
                GListener l = (GListener) listener;
                switch (getRuleIndex()) {
                    case RULE_parse: l.enterParse((ParseContext) this); break;
                    case RULE_filterExp: l.enterFilterExp((FilterExpContext) this); break;
                    case RULE_exp: l.enterExp((ExpContext) this); break;
                    case RULE_compare_exp: l.enterCompare_exp((Compare_expContext) this); break;
                    case RULE_value_exp: l.enterValue_exp((Value_expContext) this); break;
                    case RULE_fieldName: l.enterFieldName((FieldNameContext) this); break;
                    case RULE_compare_operator: l.enterCompare_operator((Compare_operatorContext) this); break;
                    case RULE_logic_operator: l.enterLogic_operator((Logic_operatorContext) this); break;
                    default: break;
                }
            }
        }

        @Override
        public void exitRule(ParseTreeListener listener) {
            if (listener instanceof GListener) {
                GListener l = (GListener) listener;
                switch (getRuleIndex()) {
                    case RULE_parse: l.exitParse((ParseContext) this); break;
                    case RULE_filterExp: l.exitFilterExp((FilterExpContext) this); break;
                    case RULE_exp: l.exitExp((ExpContext) this); break;
                    case RULE_compare_exp: l.exitCompare_exp((Compare_expContext) this); break;
                    case RULE_value_exp: l.exitValue_exp((Value_expContext) this); break;
                    case RULE_fieldName: l.exitFieldName((FieldNameContext) this); break;
                    case RULE_compare_operator: l.exitCompare_operator((Compare_operatorContext) this); break;
                    case RULE_logic_operator: l.exitLogic_operator((Logic_operatorContext) this); break;
                    default: break;
                }
            }
        }
    }
}

// ---------------------------------------------------------------- parser

/**
 * Whole input. EOF sits here, not in filterExp: FilterVisitor visits filterExp's children and keeps the last result.
 * A filter with syntax errors is not handed on repaired (see whenMalformed).
 */
parse
    : filterExp EOF
    ;
    finally { whenMalformed(_localctx); }

/** A filter; a blank one has no exp (FilterVisitor then yields null, i.e. no filter). */
filterExp
    : exp?
    ;

/**
 * FilterVisitor.visitExp reads: compare_exp(), or logic_operator() with exp(0)/exp(1),
 * or a first child "(" with exp(0). AND binds tighter than OR; both are left-associative.
 */
exp
    : LPAREN exp RPAREN
    | compare_exp
    | exp {_input.LA(1) == AND}? logic_operator exp
    | exp {_input.LA(1) == OR}? logic_operator exp
    ;

compare_exp
    : fieldName compare_operator value_exp
    ;

/**
 * getText() is the value FilterVisitor and the PropParserStrategy classes work on:
 * 'text' / "text" (quotes stripped there), a bare word or number (dots allowed
 * inside: 1.5, a.b), a comma list (IN / NI split it on ','), a list in
 * parentheses (stripped there), or nothing ("field EQ " means empty / null, as
 * RestApiFilterBuilder builds it for a condition without value).
 */
value_exp
    : LPAREN value_exp RPAREN
    | ( STRING | (IDENTIFIER | NUMBER | WORD) (DOT (IDENTIFIER | NUMBER | WORD))* )
      ( COMMA ( STRING | (IDENTIFIER | NUMBER | WORD) (DOT (IDENTIFIER | NUMBER | WORD))* ) )*
    | /* nothing */
    ;

/** A field key or a dotted property path: name, creator.name, attachment.fbasedataid.name. */
fieldName
    : IDENTIFIER (DOT IDENTIFIER)*
    ;

/** The operator codes of FilterVisitor.operators; FilterVisitor upper-cases getText(). */
compare_operator
    : EQ | NQ | BT | LT | BQ | LQ | IN | NI | CS | BG | NC
    ;

/** FilterVisitor tests AND() != null, otherwise it is OR. */
logic_operator
    : AND
    | OR
    ;

// ---------------------------------------------------------------- lexer (case-insensitive)

AND : 'AND' ;
OR  : 'OR' ;

EQ : 'EQ' ;   // =
NQ : 'NQ' ;   // !=
BT : 'BT' ;   // >
LT : 'LT' ;   // <
BQ : 'BQ' ;   // >=
LQ : 'LQ' ;   // <=
IN : 'IN' ;   // in
NI : 'NI' ;   // not in
CS : 'CS' ;   // like %v%   (contains)
BG : 'BG' ;   // like v%    (begins with)
NC : 'NC' ;   // not like   (does not contain)

LPAREN : '(' ;
RPAREN : ')' ;
COMMA  : ',' ;
DOT    : '.' ;

/** 'text' or "text", kept with its quotes in getText(); may contain spaces and the other quote. */
STRING
    : '\'' ~'\''* '\''
    | '"' ~'"'* '"'
    ;

NUMBER
    : '-'? DIGIT+ ('.' DIGIT+)?
    ;

/** Field keys and bare words (null, true, abc_1). */
IDENTIFIER
    : [A-Z_$] [A-Z_$0-9]*
    ;

/**
 * Any other bare value run without whitespace, quotes, parentheses, comma or dot:
 * 2024-01-31, 10:30:00, 张三, abc%. Listed after the keywords, NUMBER and IDENTIFIER,
 * which win for runs of the same length.
 */
WORD
    : ~[ \t\r\n\f'"(),.]+
    ;

WS
    : [ \t\r\n\f]+ -> skip
    ;

/** Any other character (a quote left open): a token the parser rejects, rather than a character the lexer drops. */
OTHER
    : .
    ;

fragment DIGIT : [0-9] ;
