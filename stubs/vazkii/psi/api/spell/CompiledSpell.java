// Stand-in for Psi's CompiledSpell.
package vazkii.psi.api.spell;

public final class CompiledSpell {
    public final SpellMetadata metadata = new SpellMetadata();
}
