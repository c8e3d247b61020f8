package company.irbis.tsd;

/**
 * An inventory document's lines: prihodD, but "add" opens the inventory entry screen.
 */
public class revizD extends prihodD {

    public revizD() {
        entry = reviz.class;
    }
}
