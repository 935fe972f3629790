/*
 * Tests the spell edit service against a TestWorld: the order of the commit guard's rejections,
 * edit batches that apply in full or not at all and clear a compile, the checks compile makes, and
 * how a changed or locked Programmer ends or blocks a draft. JUnit builds a new instance for each
 * test, so the world, the service and Dev's draft on the Programmer are new each time.
 */
package dev.lantatia.psiai.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lantatia.psiai.TestWorld;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import vazkii.psi.api.spell.Spell;

class PsiSpellEditServiceTest {
    private final TestWorld world = new TestWorld(true);
    private final PsiSpellEditService service = new PsiSpellEditService();
    private final SpellDraft draft = service.beginEdit(world.player, world.programmer).draft();

    @Test
    void commitGuardRejectsInItsOrder() {
        // Each following line makes one more check pass, so the asserted order is authorisation
        // first, then revision (1 against 2), then compile, then target ("a" against "b").
        assertEquals(SpellCommitGuard.Rejection.UNAUTHORIZED, SpellCommitGuard.check("a", "b", false, false, 1, 2));
        assertEquals(SpellCommitGuard.Rejection.STALE_REVISION, SpellCommitGuard.check("a", "b", true, false, 1, 2));
        assertEquals(SpellCommitGuard.Rejection.NOT_COMPILED, SpellCommitGuard.check("a", "b", true, false, 2, 2));
        assertEquals(SpellCommitGuard.Rejection.STALE_TARGET, SpellCommitGuard.check("a", "b", true, true, 2, 2));
        assertEquals(SpellCommitGuard.Rejection.NONE, SpellCommitGuard.check(null, null, true, true));
    }

    @Test
    void editsAreAllOrNothingAndAnEditLosesTheCompile() {
        final SpellEditOperation trick = TestWorld.DEBUG_SPELL.get(1);
        // The second placement at cell (4, 4) fails, so the first one is undone too: the revision
        // stays 0 and the grid stays empty.
        final PsiSpellEditService.EditResult rejected = service.applyOperations(draft, List.of(trick, trick));
        assertEquals("Grid cell is already occupied", rejected.message());
        assertEquals(0L, rejected.revision());
        assertTrue(draft.copySpell().grid.isEmpty());

        // A batch of four operations moves the revision from 0 to 1, so the revision counts
        // batches, not operations.
        assertEquals(1L, service.applyOperations(draft, TestWorld.DEBUG_SPELL).revision());
        assertTrue(service.compile(draft, world.player, ItemStack.EMPTY).successful());
        // Removing and re-placing the same selector leaves the grid as it was when compiled, yet
        // commit still reports NOT_COMPILED.
        service.applyOperations(draft, List.of(new SpellEditOperation.RemovePiece(3, 4),
                new SpellEditOperation.PlacePiece(ResourceLocation.parse("psi:selector_caster"), 3, 4)));
        assertEquals(PsiSpellEditService.CommitRejection.NOT_COMPILED, service.commit(draft, world.player).rejection());
    }

    @Test
    void compileChecksOpenOwnerAndRevision() {
        assertEquals("Spell draft belongs to another player",
                service.compile(draft, world.player("Other"), ItemStack.EMPTY).message());
        // The draft is still at revision 0, so an expected revision of 3 is refused.
        assertEquals("Spell draft revision changed; expected 3 but found 0",
                service.compile(draft, world.player, ItemStack.EMPTY, 3L).message());
        service.rollback(draft);
        assertEquals("Spell draft is no longer open", service.compile(draft, world.player, ItemStack.EMPTY).message());
    }

    @Test
    void aChangedProgrammerClosesTheDraftAndALockKeepsOthersOut() {
        service.applyOperations(draft, TestWorld.DEBUG_SPELL);
        service.compile(draft, world.player, ItemStack.EMPTY);
        // Replacing the Programmer's spell under the draft makes the commit fail with
        // STALE_TARGET, and that rejection also closes the draft.
        world.programmer.spell = new Spell();
        assertEquals(PsiSpellEditService.CommitRejection.STALE_TARGET, service.commit(draft, world.player).rejection());
        assertFalse(draft.isOpen());

        world.programmer.playerLock = "Other";
        assertEquals("Programmer is locked by another player", service.beginEdit(world.player, world.programmer).message());
    }
}
