package com.api.tools;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The movie of a data review viewer steps the viewer's model through the Z sections. */
public class AnimationToolModelTest
{
	@Test
	public void playingForwardStepsTheDataReviewModelThroughTheRange() throws Exception
	{
		final List<Integer> shown = new CopyOnWriteArrayList<Integer>();
		IDataReviewViewerModel model = (IDataReviewViewerModel) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IDataReviewViewerModel.class }, (proxy, method, args) -> {
					if (method.getName().equals("setDRZIndex"))
						shown.add((Integer) args[0]);
					return null;
				});
		AnimationToolModel movie = new AnimationToolModel();
		movie.setViewerImagePanel(new ViewerImagePanel(null, null, null, null, 64, 64), model);
		movie.setLoopThruZ(true);
		movie.setStartZ(1);
		movie.setEndZ(3);
		movie.setDelay(1);
		movie.run();
		for (int i = 0; i < 200 && movie.isRunning(); i++)
			Thread.sleep(10);
		assertEquals(Arrays.asList(1, 2, 3), shown);
	}
}
