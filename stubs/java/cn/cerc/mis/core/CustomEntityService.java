// Stand-in for the outside framework cn.cerc.*: a service whose head/body in and out are typed entities; execute() checks then runs process().
package cn.cerc.mis.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public abstract class CustomEntityService<HeadIn, BodyIn, HeadOut, BodyOut> implements IService {

    protected abstract DataSet process(IHandle handle, HeadIn headIn, List<BodyIn> bodyIn) throws Exception;

    protected void validateHeadIn(HeadIn head) throws DataValidateException {
    }

    protected void validateBodyIn(List<BodyIn> body) throws DataValidateException {
    }

    // a checked failure comes back as a failed data set with its message
    @SuppressWarnings("unchecked")
    public DataSet execute(IHandle handle, DataSet dataIn) {
        try {
            Class<?>[] types = entityTypes();
            HeadIn head = (HeadIn) dataIn.head().asEntity(types[0]);
            List<BodyIn> body = new ArrayList<>();
            for (var row : dataIn.records())
                body.add((BodyIn) row.asEntity(types[1]));
            validateHeadIn(head);
            validateBodyIn(body);
            return process(handle, head, body);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            return new DataSet().setMessage(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    public Class<?>[] entityTypes() {
        Type t = getClass().getGenericSuperclass();
        while (!(t instanceof ParameterizedType p && p.getRawType() == CustomEntityService.class))
            t = ((Class<?>) (t instanceof ParameterizedType p2 ? p2.getRawType() : t)).getGenericSuperclass();
        Type[] args = ((ParameterizedType) t).getActualTypeArguments();
        Class<?>[] result = new Class<?>[4];
        for (int i = 0; i < 4; i++)
            result[i] = args[i] instanceof Class<?> c ? c : (Class<?>) ((ParameterizedType) args[i]).getRawType();
        return result;
    }
}
