/*
 * Stand-in for com.google.ar.sceneform.ux.TransformableNode of Sceneform's UX library (not
 * served): a node with a translation, a rotation and a scale controller.
 */
package com.google.ar.sceneform.ux;

/**
 * A node holding three generic controllers; Sceneform's class gives TranslationController,
 * RotationController and ScaleController instead, which the system's drag, pinch and twist
 * recognizers drive.
 */
public class TransformableNode extends BaseTransformableNode {

    private final BaseTransformationController<Object> translationController = new BaseTransformationController<>();
    private final BaseTransformationController<Object> rotationController = new BaseTransformationController<>();
    private final BaseTransformationController<Object> scaleController = new BaseTransformationController<>();

    public TransformableNode(TransformationSystem transformationSystem) {
        super(transformationSystem);
        addTransformationController(translationController);
        addTransformationController(rotationController);
        addTransformationController(scaleController);
    }

    public BaseTransformationController<Object> getTranslationController() {
        return translationController;
    }

    public BaseTransformationController<Object> getRotationController() {
        return rotationController;
    }

    public BaseTransformationController<Object> getScaleController() {
        return scaleController;
    }
}
