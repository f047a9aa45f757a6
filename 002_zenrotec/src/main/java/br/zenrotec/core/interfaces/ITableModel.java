package br.zenrotec.core.interfaces;

import java.util.List;

/**
 * The row operations every table model of the screens offers over its list of rows of type T.
 */
public interface ITableModel<T> {

    void add(T object);

    void addList(List<T> list);

    void update(T object);

    void remove(int rowIndex);

    void remove(T object);

    boolean isExists(T object);

    T get(int rowIndex);

    T get(T object);

    List<T> getAll();

    void clear();

    boolean isEmpty();

    void orderId();

    void orderName();

    int indexOf(T object);
}
