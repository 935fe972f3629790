// Stand-in for Psi's EnumPieceType.
package vazkii.psi.api.spell;

public enum EnumPieceType { TRICK, SELECTOR, OPERATOR, CONSTANT }
