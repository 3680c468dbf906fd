package no.dravivio.common.val;

/**
 * Visits the range constraints.
 */
public interface IAxxValueConstraintVisitor
{
    void visit(AxxIntConstraint constraint);

    void visit(AxxUInt64Constraint constraint);
}
