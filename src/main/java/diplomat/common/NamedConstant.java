package diplomat.common;

/**
 * Base of the constant classes whose values are copied (new X(X.CONST)) and compared with equals:
 * two values are equal when they are of one class and have the same name, which toString gives.
 */
public abstract class NamedConstant implements java.io.Serializable {

    protected final String name;

    protected NamedConstant(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NamedConstant) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
